/*
 * Implements the TextAppender operations once and leaves storage to subclasses through charAt,
 * putChar, putString, deleteRange, substring, clear and copy. Every append call ends in putChar or
 * putString and returns this, so calls chain. length, toString, subSequence and the iterator read
 * the text back through substring and charAt. The offset depth is shared state: beginBlock and
 * endBlock raise and lower it, and every newLine writes that many tabs. A change of depth
 * therefore shows only on lines started after it.
 */
package app.common;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * TextAppender on top of a few storage primitives. length counts the characters in use and
 * offset is the indentation depth: newLine starts the next line with one tab per level.
 */
public abstract class AbstractTextAppender
implements TextAppender
{
    /**
     * Subclasses must keep length equal to the number of stored characters, because length,
     * isEmpty, toString, the iterator and removeLast all trust it. offset starts at 0, and
     * endBlock never takes it below that.
     */
    protected int length, offset;
    
    
    
    @Override
    public abstract char charAt(int index);
    
    @Override
    public abstract void clear();
    
    public abstract void deleteRange(int start, int end);
    
    public abstract void putChar(char value);
    
    public abstract void putString(String... strings);
    
    @Override
    public abstract String substring(int position, int end);
    
    public abstract TextAppender copy();
    
    
    
    @Override
    public final int length()
    {
        return length;
    }
    
    @Override
    public final CharSequence subSequence(int start, int end)
    {
        return substring(start, end);
    }
    
    @Override
    public final boolean isEmpty()
    {
        return length == 0;
    }
    
    @Override
    public final String toString()
    {
        return substring(0, length);
    }
    
    @Override
    public final Iterator<Character> iterator()
    {
        return new Iterator<Character>()
        {
            // Position of the next character. Each iterator starts at 0 and reads the live length,
            // so text appended during iteration is seen.
            private int index;
            
            @Override
            public final boolean hasNext()
            {
                return index < length;
            }
            
            @Override
            public final Character next()
            {
                return charAt(index++);
            }
        };
    }
    
    @Override
    public final TextAppender appendChar(char value)
    {
        putChar(value);
        
        return this;
    }
    
    @Override
    public final TextAppender appendInt(int value)
    {
        putString(Integer.toString(value));
        
        return this;
    }
    
    /**
     * Writes each element on a line of its own, led by the delimiter and the prefix.
     */
    @Override
    public final TextAppender appendJoined(CharSequence delimiter, CharSequence prefix, Object[] elements)
    {
        // Each element is written as the delimiter, the prefix and then its String.valueOf form,
        // followed by newLine. With elements {a, b}, delimiter "," and prefix "x" at depth 0, the
        // text is ",xa\n,xb\n". An empty array writes nothing.
        for (Object element : elements)
            append(delimiter, prefix, element).newLine();
        
        return this;
    }
    
    @Override
    public final TextAppender append(Object... objects)
    {
        // String.valueOf turns a null into "null" instead of failing, and the arguments are stored
        // in the order given.
        for (Object object : objects)
            putString(String.valueOf(object));
        
        return this;
    }
    
    @Override
    public final TextAppender appendAll(Object... objects)
    {
        return append(objects);
    }
    
    /**
     * Flushes the writer, which stays open.
     */
    @Override
    public final void writeTo(Writer w)
    throws IOException
    {
        // The whole text is built as one String before it is written.
        w.write(toString());
        w.flush();
    }
    
    @Override
    public final TextAppender removeLast()
    {
        // Deleting the range from length-1 to length drops the last character; on an empty
        // appender nothing happens.
        if (length > 0)
            deleteRange(length - 1, length);
        
        return this;
    }
    
    /** writes the indentation of the current depth */
    @Override
    public final TextAppender indent()
    {
        // One tab per level, so at depth 2 this writes two tabs.
        for (int i = 0; i < offset; i ++)
            putChar('\t');
        
        return this;
    }
    
    @Override
    public final TextAppender newLine()
    {
        // The break comes first, so the indentation belongs to the line that follows it.
        putChar('\n');
        
        return indent();
    }
    
    @Override
    public final TextAppender beginBlock()
    {
        offset ++;
        
        return this;
    }
    
    /**
     * Opens a block one level deeper, starting its first line at once when <tt>newLine</tt> is
     * true; endBlock closes it.
     */
    @Override
    public final TextAppender appendBoolean(boolean newLine)
    {
        beginBlock();
        
        // Depth is raised before the break, so this first line already carries the deeper
        // indentation. With false, the deeper depth applies from the next newLine.
        return newLine ? newLine() : this;
    }
    
    /** closes a block and goes on at the outer depth on a new line */
    @Override
    public final TextAppender endBlock()
    {
        // The depth stops at 0, so an extra endBlock cannot make it negative. The line that
        // follows is indented at the outer depth.
        if (offset > 0)
            offset --;
        
        return newLine();
    }
    
    @Override
    public final TextAppender attributeWriter()
    {
        // Writes a single space before an attribute and returns this for chaining.
        return appendChar(' ');
    }
}
