/*
 * Marks pattern matches in a spannable with bold black text on a yellow background, and builds a
 * Typeface from stored font and style preferences. highlightMatches calls applyHighlight once per
 * match. Runtime errors from setSpan are logged instead of being thrown.
 */
package com.valnelin.sms.activity.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.valnelin.SqlPreferences;
import com.valnelin.sms.CrashReporter;
import com.valnelin.sms.fonts.FontPackManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * utility methods for highlighting text and loading typefaces
 */
public final class TextHighlighter {

    public static void highlightMatches(final Spannable span, final Pattern pattern) {

        final Matcher matcher = pattern.matcher(span);
        // Each find resumes after the previous match, so matches that overlap are not highlighted
        // twice.
        while (matcher.find()) {
            applyHighlight(span, matcher.start(), matcher.end());
        }
    }

    public static void applyHighlight(final Spannable span, final int start, final int end) {

        // setSpan throws on indexes outside the text. The error is caught and logged, so any spans
        // already set for this match stay in place and the rest of the matches still run.
        try {
            span.setSpan(new ForegroundColorSpan(Color.BLACK), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new BackgroundColorSpan(Color.YELLOW), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (RuntimeException e) {
            // highlight failed
            CrashReporter.logException(e);
        }
    }

    public static Typeface loadTypeface(final Context context,
                                        final SqlPreferences preferences,
                                        final String fontPreference,
                                        final String stylePreference) {

        // A null style key, or a key with no stored value, gives Typeface.NORMAL.
        final int style = stylePreference == null ? Typeface.NORMAL : preferences.getInt(stylePreference, Typeface.NORMAL);
        final FontPackManager fontManager = FontPackManager.getInstance(context);

        final String fileName = preferences.readString(fontPreference);
        // The stored file name is looked up in the font manager's cache. If that yields null,
        // Typeface.create falls back to the default family with the requested style.
        return Typeface.create(fontManager.fontCache.get(fileName), style);
    }
}
