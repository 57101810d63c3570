/*
 * Copies files and streams in 200 KB chunks and splits file names into a base name and an
 * extension at the last dot. A dot at index 0 does not count, so names such as ".profile" have no
 * extension.
 */
package app.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains static methods and constants related to a file.
 */
public final class FileUtils
{
    public static final File[] NO_FILES = {};
    public static final String[] NO_STRINGS = {};
    
    public static void copyFile(File source, File target)
    throws IOException
    {
        // The target is opened before the source, so it is created or truncated even if opening
        // the source then fails. Try-with-resources closes the input first, then the output.
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(target)))
        {
            try (InputStream input = new BufferedInputStream(new FileInputStream(source)))
            {
                copyStream(input, output);
            }
        }
    }
    
    public static void copyStream(InputStream input, OutputStream output)
    throws IOException
    {
        int read;
        byte buffer[] = new byte[204_800];
        
        CopyMonitor monitor = CopyMonitor.NONE;
        
        // read returns -1 at the end of the stream, which ends the loop. Each chunk is written
        // before the monitor is told to advance.
        while ((read = input.read(buffer)) > 0 && !monitor.isCancelled())
        {
            output.write(buffer, 0, read);
            
            monitor.advance();
        }
        
        // Flushes so that buffered bytes reach the underlying stream, because this method does not
        // close the output.
        output.flush();
        
        monitor.finish();
    }
    
    public static String getExtension(File file)
    {
        return getExtension(file.getName());
    }
    
    public static String getExtension(String name)
    {
        String ext = "";
        int i = name.lastIndexOf('.');
        
        // Takes the text after the last dot: "a.tar.gz" gives "gz", "name." gives "", and "README"
        // keeps "".
        if (i > 0) ext = name.substring(i + 1, name.length());
        
        return ext;
    }
    
    public static String getBaseName(File file)
    {
        return getBaseName(file.getName());
    }
    
    public static String getBaseName(String name)
    {
        int i = name.lastIndexOf('.');
        
        // Cuts at the last dot, so "a.tar.gz" gives "a.tar"; ".profile" and "README" are returned
        // unchanged.
        if (i > 0) return name.substring(0, i);
        
        return name;
    }
}
