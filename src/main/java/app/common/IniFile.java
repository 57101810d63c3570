/*
 * Parses INI text into ordered sections of key/value entries and writes it back out, keeping
 * comment lines attached to the section or entry that follows them. Sections and entries live in
 * LinkedHashMaps, so toString writes them in first-seen order. load and setValue both go through
 * currentSection, which load moves each time it meets a header, so after load setValue writes into
 * the last section read. Values are stored as strings and parsed on demand by getInt and getLong.
 */
package app.common;

import app.lazy.Seqs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes INI-style text.<br>
 * <u>Syntax Example:</u>
 * 
 * <pre>
 * # a comment line of a section
 * [SECTION NAME]
 * ; a comment line of an entry
 * key=value
 * </pre>
 * 
 * Entries read before the first section header belong to the "DEFAULT" section.
 */
public final class IniFile
implements Serializable
{
    public static final class IniEntry
    implements Serializable
    {
        /**
         * Holds the text form: setValue stores String.valueOf of its argument, so every value set
         * through it is kept as a string.
         */
        public String value;
        
        /**
         * store multiline text.
         */
        String comment;
        
        final String key;
        
        
        
        IniEntry(String key)
        {
            super();
            
            this.key = key;
        }
        
        IniEntry(String key, Object value)
        {
            this(key);
            
            setValue(value);
        }
        
        final void setValue(Object value)
        {
            this.value = String.valueOf(value);
        }
        
        /**
         * Returns 0 when the value is null or not a decimal int, so "12" gives 12 and "1.5" gives
         * 0.
         */
        public final int getInt()
        {
            if (this.value != null)
                try
                {
                    return Integer.parseInt(value);
                }
                catch (NumberFormatException ignore)
                {}
            
            return 0;
        }
        
        /**
         * Works like getInt but for long, returning the caller's fallback instead of 0.
         */
        public final long getLong(long defaultValue)
        {
            if (this.value != null)
                try
                {
                    return Long.parseLong(value);
                }
                catch (NumberFormatException ignore)
                {}
            
            return defaultValue;
        }
    }
    
    public static final class IniSection
    implements Serializable
    {
        /**
         * store a multiline text.
         */
        String comment;
        
        /**
         * Keyed by entry key; the insertion order is the order in which entries are written back.
         */
        final Map<String, IniEntry> entries = new LinkedHashMap<>();
        
        final String name;
        
        
        
        IniSection(String name)
        {
            super();
            
            this.name = name;
        }
        
        
        
        /**
         * Returns the existing entry for the key or registers an empty one, so repeated calls with
         * the same key share one entry.
         */
        public final IniEntry getOrCreateEntry(String key)
        {
            IniEntry entry = entries.get(key);
            
            if (entry == null)
            {
                entry = new IniEntry(key);
                
                entries.put(key, entry);
            }
            
            return entry;
        }
    }

    /**
     * Stays null until load meets a header or a caller sets it; until then getCurrentSection falls
     * back to "DEFAULT".
     */
    public IniSection      currentSection;
    private final Map<String, IniSection> sections = new LinkedHashMap<>();
    
    
    
    public IniFile()
    {
        super();
    }
    
    
    
    /**
     * Uses the same get-or-create pattern as getOrCreateEntry. Section names compare exactly, case
     * included.
     */
    public final IniSection getOrCreateSection(String sectionName)
    {
        IniSection section = sections.get(sectionName);
        
        if (section == null)
        {
            section = new IniSection(sectionName);
            
            sections.put(sectionName, section);
        }
        
        return section;
    }
    
    /** gets the current section or the "DEFAULT" section */
    public final IniSection getCurrentSection()
    {
        return (currentSection != null) ? currentSection : getOrCreateSection("DEFAULT");
    }
    
    public final void setValue(String key, Object value)
    {
        // Creates the entry in the current section if needed and overwrites its value.
        IniSection section = getCurrentSection();
        
        IniEntry entry = section.getOrCreateEntry(key);
        if (entry == null)
        {
            section.entries.put(key, new IniEntry(key, value));
        }
        else
        {
            entry.setValue(value);
        }
    }
    
    public final void load(InputStream inputStream)
    throws IOException
    {
        String          line;
        String          comment;
        // Collects consecutive comment lines, each without its marker and joined by line breaks,
        // until a header or an entry claims them.
        TextAppender           builder = new CharBufferText();
        int indexOfEqual;
        String          key;
        
        
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        
        for (;;)
        {
            line = reader.readLine();
            
            
            if (line == null)
                break;
            
            // Blank lines are skipped without clearing pending comment text, so a comment
            // separated from its target by blank lines still attaches to it.
            if (Strings.isBlank(line))
                continue;
            
            line = line.trim();
            
            // Both markers are read the same way; "#" for sections and ";" for entries only
            // matters when writing.
            if (line.startsWith("#") || line.startsWith(";"))
            {
                if (!builder.isEmpty())
                    builder.newLine();
                
                builder.append(line.substring(1));
            }
            else if (line.startsWith("["))
            {
                // Drops the first and last chars, so "[net]" names the section "net", and the
                // pending comment goes to that section.
                currentSection = getOrCreateSection(line.substring(1, line.length() - 1));
                
                if (!builder.isEmpty())
                {
                    comment = builder.toString();
                    
                    getCurrentSection().comment = comment;
                    
                    builder.clear();
                }
            }
            else
            {
                // Splits at the first "=", so "a=b=c" gives key "a" and value "b=c"; spaces around
                // the "=" stay in the key and value.
                indexOfEqual = line.indexOf('=');
                
                key   = (indexOfEqual <= 0) ? null : line.substring(0, indexOfEqual);
                setValue(key, (indexOfEqual <= 0) ? null : line.substring(indexOfEqual + 1));
                
                if (!builder.isEmpty())
                {
                    comment = builder.toString();
                    
                    // The pending comment goes to the entry just set, which is fetched again by
                    // its key.
                    getCurrentSection().getOrCreateEntry(key).comment = comment;
                    
                    builder.clear();
                }
            }
        }
    }
    
    @Override
    public final String toString()
    {
        final TextAppender builder = new CharBufferText();
        
        for (IniSection section : Seqs.of(sections.values()))
        {
            appendLines(builder, section.comment, "#");
            
            // The DEFAULT section is written without a header, matching how load places
            // header-less entries into it.
            if (!"DEFAULT".equals(section.name))
            {
                builder.append("[").append(section.name).append("]").newLine();
            }
            
            for (IniEntry entry : Seqs.of(section.entries.values()))
            {
                appendLines(builder, entry.comment, ";");
                
                // Entries whose value field is null are left out, although their comment has
                // already been written.
                if (entry.value != null)
                    builder.append(entry.key).append("=").append(entry.value).newLine();
            }
            
        }
        
        return builder.toString();
    }
    
    /**
     * Splits the comment at line breaks and passes the lines to appendJoined, with the marker as
     * delimiter and an empty prefix.
     */
    private static void appendLines(final TextAppender builder, CharSequence comment, String comments)
    {
        if (comment != null)
        {
            builder.appendJoined(comments, "", Strings.lineBreak.get().split(comment));
        }
    }
}
