/*
 * Base for emoji providers that map emoji code strings to bitmap names in emojiNames, which
 * subclasses fill, and that turn matches in text into image spans. The unique-name list and the
 * match pattern are built lazily on first use and then cached, so entries added to emojiNames
 * after that are not picked up. Bitmaps come from the subclass's decodeEmoji and are optionally
 * scaled to a square size; a decoding failure is reported to CrashReporter and yields null.
 */
package com.valnelin.sms.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import app.common.CharBufferText;
import app.common.TextAppender;
import app.lazy.Seq;
import app.lazy.Seqs;

import com.valnelin.sms.CrashReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class EmojiProvider implements EmojiSource {

    protected final Context context;

    /**
     * Insertion order decides the order of the pattern's alternatives and which code is kept for
     * each bitmap name.
     */
    protected final Map<String, String> emojiNames = new LinkedHashMap<String, String>();

    private final Collection<String> uniqueNames = new ArrayList<String>();

    private Pattern pattern;

    public EmojiProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    protected final Resources getResources() {
        return context.getResources();
    }

    @Override
    public final Seq<String> getUniqueNames() {
        // Keeps the first code seen for each bitmap name: with entries a→x, b→x, c→y the result is
        // a, c. Rebuilt while it stays empty.
        if (uniqueNames.isEmpty()) {
            Collection<String> coveredKeys = new HashSet<String>();
            for (Map.Entry<String, String> entry : emojiNames.entrySet()) {
                if (!coveredKeys.contains(entry.getValue())) {
                    uniqueNames.add(entry.getKey());
                    coveredKeys.add(entry.getValue());
                }
            }
        }

        return Seqs.of(uniqueNames);
    }

    public void insertEmojis(Spannable spannable, int size) {
        if (pattern == null) {
            Pattern p = null;
            if (!emojiNames.isEmpty()) {
                TextAppender builder = new CharBufferText();
                builder.append("(");
                // Each key is quoted so that characters in a code match literally, giving one
                // group of alternatives.
                for (String key : emojiNames.keySet()) {
                    builder.append(Pattern.quote(key)).append("|");
                }
                builder.removeLast().append(")");
                p = Pattern.compile(builder.toString());
            }

            pattern = p;
        }

        // An empty map leaves pattern null, so the next call tries to build it again.
        if (pattern == null) {
            return;
        }

        Matcher matcher = pattern.matcher(spannable);
        while (matcher.find()) {
            // Each match is looked up by its exact text in emojiNames and scaled to size by size.
            spannable.setSpan(new ImageSpan(context, loadEmoji(matcher.group(), size)), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public final Bitmap getEmoji(String unicode) {
        // Size 0 skips scaling and returns the decoded bitmap as is.
        return loadEmoji(unicode, 0);
    }

    private Bitmap loadEmoji(String unicode, int size) {
        Bitmap result = null;
        // A null or empty code gives null without decoding. A code missing from emojiNames passes
        // a null name to decodeEmoji. Any exception is logged with the code and name and gives
        // null.
        if (!TextUtils.isEmpty(unicode)) {
            String bitmapName = emojiNames.get(unicode);
            try {
                Bitmap decoded = decodeEmoji(bitmapName);
                result = size > 0 ? Bitmap.createScaledBitmap(decoded, size, size, true) : decoded;
            } catch (Exception e) {
                CrashReporter.logException(new RuntimeException("Error in getting emoji for code '" + unicode + "' with name '" + bitmapName + "', " + e.toString()));
                result = null;
            }
        }

        return result;
    }

    protected abstract Bitmap decodeEmoji(final String bitmapName);

}
