/*
 * Maps section labels to list positions for a scrolling index, comparing text with the
 * default-locale Collator at primary strength so case and accents are ignored. The public
 * constructor turns a string into one-character sections. getPositionForSection binary-searches
 * the source, which must be sorted in that collator order, caches each answer in positions, and
 * starts from the previous section's cached position. getSectionForPosition instead scans the
 * sections in order and matches on the item's leading characters.
 */
package com.valnelin.utils;

import android.widget.SectionIndexer;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class CollatorSectionIndexer implements SectionIndexer {
    private final CharSequence[] sections;
    /**
     * Section text to the first item position found for it; only getPositionForSection fills it
     * and this class never clears it.
     */
    public final Map<CharSequence, Integer> positions;
    private final int sectionCount;
    private final Comparator<? super CharSequence> comparator;
    private final SectionSource source;

    /**
     * One section per char, e.g. "ABC" gives {"A", "B", "C"}.
     */
    private static CharSequence[] splitToChars(CharSequence text) {
        final CharSequence[] result = new CharSequence[text.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Character.toString(text.charAt(i));
        }
        return result;
    }

    public interface SectionSource {
        int size();

        CharSequence getItem(int position);
    }

    public CollatorSectionIndexer(SectionSource source, CharSequence characters) {
        this(source, splitToChars(characters));
    }

    private CollatorSectionIndexer(SectionSource source, CharSequence[] characters) {
        // Primary strength makes "a", "A" and "á" compare equal, so one section letter covers its
        // case and accent forms.
        this(source, characters, new Comparator<CharSequence>() {
            private final Collator collator = Collator.getInstance();

            {
                collator.setStrength(Collator.PRIMARY);
            }

            @Override
            public final int compare(CharSequence a, CharSequence b) {
                return collator.compare(a.toString(), b.toString());
            }
        });
    }

    private CollatorSectionIndexer(SectionSource source, CharSequence[] characters, Comparator<? super CharSequence> comparator) {
        this.source = source;
        this.sections = characters;
        sectionCount = characters.length;
        positions = new HashMap<>();
        this.comparator = comparator;
    }

    @Override
    public final Object[] getSections() {
        return sections;
    }

    @Override
    public final int getPositionForSection(int sectionIndex) {
        if (source == null || (sectionIndex <= 0))
            return 0;
        if (sectionIndex >= sectionCount)
            return sectionCount - 1;
        final int size = source.size();
        final CharSequence section = sections[sectionIndex];
        int result, left;
        int right;
        // a negative cached value is an upper bound for the search
        if (positions.containsKey(section)) {
            result = positions.get(section);
            if (result >= 0)
                return result;
            right = -result;
        } else
            right = size;
        // Items of this section sort after those of the previous section, so that section's cached
        // position, taken as an absolute value, is a valid lower bound.
        if (sectionIndex > 0) {
            final CharSequence prev = sections[sectionIndex - 1];
            if (positions.containsKey(prev))
                left = Math.abs(positions.get(prev));
            else
                left = 0;
        } else
            left = 0;

        // Searches for the first item not less than the section. Example: items "apple", "banana",
        // "cherry", section "B", left 0, right 3: result 1, "banana" sorts after "B" so right
        // becomes 1; result 0, "apple" is smaller so left becomes 1; result 1 is no longer below
        // right, giving 1.
        result = (left + right) / 2;
        while (result < right) {
            final CharSequence item = source.getItem(result);
            if (item == null) {
                if (result == 0)
                    break;
                else
                    result--;
                continue;
            }
            final int diff = comparator.compare(item, section);
            if (diff < 0) {
                left = ++result;
                // Every item sorts before the section, so the answer is size, one past the last
                // item.
                if (left >= size) {
                    result = size;
                    break;
                }
            } else if (diff > 0) {
                right = result;
            } else if (left == result) {
                break;
            } else {
                right = result;
            }
            result = (left + right) / 2;
        }
        positions.put(section, result);
        return result;
    }

    @Override
    public final int getSectionForPosition(int position) {
        final CharSequence item = source.getItem(position);
        for (int sectionIndex = 0; sectionIndex < sectionCount; sectionIndex++) {
            final CharSequence section = sections[sectionIndex];
            // The item's leading characters are compared to the section text. Only items starting
            // with a section at primary strength match; otherwise the result is 0.
            if (comparator.compare(item.subSequence(0, Math.min(item.length(), section.length())), section) == 0)
                return sectionIndex;
        }
        return 0;
    }
}
