/*
 * Keeps appended text in a CharBuffer that grows by doubling, with the inherited length field
 * marking how many leading chars are in use. Every operation sets the buffer position itself
 * before reading or writing, because relative CharBuffer calls depend on whatever position the
 * last call left. clone and copy build a fresh instance holding the same text.
 */
package app.common;

import java.nio.Buffer;
import java.nio.CharBuffer;

public final class CharBufferText
extends AbstractTextAppender
{
    private transient CharBuffer buffer;
    
    @Override
    public final Object clone()
    {
        return copy();
    }
    
    
    
    public CharBufferText()
    {
        super();
        
        // 20 is the starting capacity, and clear and the copy constructor use it as the floor too.
        allocate(20);
    }
    
    private CharBufferText(CharSequence value)
    {
        super();
        
        // Sizes the buffer to at least the source length, so appending the source needs no growth.
        allocate(Math.max(20, value.length()));
        
        append(value);
    }
    
    private void allocate(int size)
    {
        this.buffer = CharBuffer.allocate(size);
        this.length = 0;
    }

    @Override
    public final char charAt(int index)
    {
        ((Buffer) buffer).rewind();
        
        // CharBuffer.charAt counts from the current position, so the rewind above makes the index
        // absolute.
        return buffer.charAt(index);
    }

    @Override
    public final void clear()
    {
        // Replaces the buffer with a new 20-char one instead of reusing the old one, so the old
        // buffer is dropped.
        allocate(20);
        length = 0;
        offset = 0;
    }

    @Override
    public final void deleteRange(int start, int end)
    {
        // Chars only need moving when the range does not reach the end; deleting up to length just
        // shortens length. Example: "abcdef" with deleteRange(1, 3) copies "def" to position 1,
        // giving "adef" with length 4.
        if (end != length)
        {
            final char[] data = new char[length - end];
            
            ((Buffer) buffer).position(end);
            buffer.get(data);
            
            ((Buffer) buffer).position(start);
            buffer.put(data);
        }
        
        length -= (end - start);
    }

    private void ensureCapacity(int delta)
    {
        int l = length + delta;
        int c = buffer.capacity();
        
        // Grows when the needed length reaches the capacity, doubling from the old capacity:
        // capacity 20, length 18 and delta 5 need 23, so c becomes 40. The rewind sets position 0
        // so that put copies the whole old buffer from the start.
        if (c <= l)
        {
            while (c < l) c *= 2;
            
            CharBuffer newBuffer = CharBuffer.allocate(c);
            ((Buffer) buffer).rewind();
            newBuffer.put(buffer);
            buffer = newBuffer;
        }
    }

    @Override
    public final void putChar(char value)
    {
        ensureCapacity(+ 1);
        
        ((Buffer) buffer).position(length);
        buffer.put(value);
        
        length ++;
    }

    @Override
    public final void putString(String... strings)
    {
        final String[] params = strings;
        final int start = 0;
        
        int totalLength = 0;
        
        for (int i = start; i <= start; i ++)
            totalLength = params[i].length();
        
        ensureCapacity(+ totalLength);
        ((Buffer) buffer).position(length);
        
        for (int i = start; i <= start; i ++)
        {
            String parameter = params[i];
            
            buffer.put(parameter);
        }
        
        length += totalLength;
    }

    @Override
    public final String substring(int position, int end)
    {
        // Reads end - position chars starting at position, so substring(2, 5) returns three chars.
        final char[] data = new char[end - position];
        
        ((Buffer) buffer).position(position);
        buffer.get(data);
        
        return new String(data);
    }

    @Override
    public final TextAppender copy()
    {
        // Copies through the private constructor, so the new instance has its own buffer and clone
        // shares nothing with the original.
        return new CharBufferText(this);
    }
}
