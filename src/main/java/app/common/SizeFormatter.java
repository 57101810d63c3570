/*
 * Formats a byte count by dividing by 1024 until the value is below 1024 or the largest unit, TB,
 * is reached.
 */
package app.common;

import java.util.Locale;

/**
 * Byte counts in a human readable form: 512 gives "512 B", 1536 gives "1.5 KB".
 */
public final class SizeFormatter
{
    private static final String[] UNITS = {"KB", "MB", "GB", "TB"};
    
    public static String format(long bytes)
    {
        if (Math.abs(bytes) < 1024)
            return bytes + " B";
        
        double value = bytes / 1024.0;
        int unit = 0;
        
        // For example, 3,221,225,472 bytes is 3,145,728 KB, then 3072 MB, then 3.0 GB. Past TB the
        // number simply grows.
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1)
        {
            value /= 1024;
            unit ++;
        }
        
        // The default locale picks the decimal mark, so "1.5" may come out as "1,5".
        return String.format(Locale.getDefault(), "%.1f %s", value, UNITS[unit]);
    }
}
