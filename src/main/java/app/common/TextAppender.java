package app.common;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

/**
 * Text builder whose append-style methods return a TextAppender, so calls can be chained as in
 * IniFile.toString.
 */
public
interface TextAppender
extends Serializable, CharSequence, Cloneable, Iterable<Character>
{
    TextAppender beginBlock();
    
    TextAppender appendChar(char value);
    
    TextAppender appendInt(int value);
    
    TextAppender appendJoined(CharSequence delimiter, CharSequence prefix, Object[] elements);
    
    TextAppender appendBoolean(boolean value);
    
    TextAppender append(Object... objects);
    
    void writeTo(Writer w)
    throws IOException;
    
    TextAppender appendAll(Object... objects);
    
    /** removes the last character, if any */
    TextAppender removeLast();
    
    /** @return the text between <tt>position</tt> and <tt>end</tt> */
    String substring(int position, int end);
    
    /** @return <tt>true</tt> if text is empty */
    boolean isEmpty();
    
    TextAppender newLine();
    
    TextAppender endBlock();
    
    TextAppender indent();
    
    /**
     * XmlElement passes each attribute to this writer after the element name.
     */
    TextAppender attributeWriter();
    
    /** clears the internal data */
    void clear();
}
