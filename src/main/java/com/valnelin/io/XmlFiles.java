/*
 * Converts between XML files and the XmlDocument tree. read walks the pull parser's events with a
 * cursor node that moves into each new element and back to its parent at the end tag. write
 * creates the parent folders, then writes the document's toString text.
 */
package com.valnelin.io;

import android.util.Xml;

import app.xml.XmlDocument;
import app.xml.XmlElement;
import app.xml.XmlNode;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Reads and writes XmlDocument files in UTF-8.
 */
public final class XmlFiles {

    private XmlFiles() {
    }

    /**
     * Elements with their attributes and text; whitespace between elements, comments and
     * processing instructions are dropped.
     */
    public static XmlDocument read(final File file) throws IOException {
        // The reader decodes UTF-8 whatever the file declares, and try-with-resources closes it on
        // every exit.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            final XmlDocument document = new XmlDocument();
            // The cursor starts at the document, so the first element becomes the document's
            // child.
            XmlNode node = document;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // Attributes are copied in parser order onto the new element before the cursor
                    // moves into it.
                    final XmlElement element = node.addElement(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    node = element;
                } else if (event == XmlPullParser.END_TAG) {
                    // Balanced tags bring the cursor back to the document by END_DOCUMENT;
                    // unbalanced input makes the parser throw first.
                    node = node.getParent();
                } else if (event == XmlPullParser.TEXT && node != document && !parser.isWhitespace()) {
                    // Text outside any element and whitespace-only runs, such as indentation,
                    // never reach this line.
                    node.setValue(parser.getText());
                }
            }
            return document;
        } catch (final XmlPullParserException e) {
            // Parse errors are rethrown as IOException with the cause kept, so callers handle a
            // single exception type.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Creates the parent folders when missing.
     */
    public static void write(final XmlDocument document, final File file) throws IOException {
        final File parent = file.getParentFile();
        if (parent != null) {
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // stream below throws an IOException.
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            // The whole document is built as one string and then written; an existing file is
            // truncated, not appended to.
            writer.write(document.toString());
        }
    }
}
