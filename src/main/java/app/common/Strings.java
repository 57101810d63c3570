/*
 * Small text helpers: a shared line-break pattern compiled once on first use, a blank test and
 * MessageFormat formatting.
 */
package app.common;

import app.util.Suppliers;

import java.text.MessageFormat;
import java.util.regex.Pattern;

public final class Strings
{
    /** matches one line break: "\r\n", "\n" or "\r" */
    public static final Suppliers<Pattern> lineBreak = Suppliers.memoize(() -> Pattern.compile("\r\n|\n|\r"));
    
    /** @return <tt>true</tt> if text is null or holds only whitespace */
    public static boolean isBlank(String text)
    {
        // trim removes every character up to the space code, so "\t\n" counts as blank.
        return text == null || text.trim().isEmpty();
    }
    
    /** formats in the way of {@link MessageFormat}, so "''{0}''" quotes the argument */
    public static String format(String pattern, Object[] arguments)
    {
        // Each placeholder takes the argument at its index, so "{1} {0}" with {"a", "b"} gives "b
        // a".
        return MessageFormat.format(pattern, arguments);
    }
}
