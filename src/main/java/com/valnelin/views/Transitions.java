/*
 * Each TransitionType holds the PageTransformer that applyTransition installs on a pager. SLIDE's
 * null transformer leaves the pager's default slide.
 */
package com.valnelin.views;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page change animations for a ViewPager, chosen by their index in TransitionType.all().
 */
public final class Transitions {

    public enum TransitionType {
        SLIDE(null),
        ZOOM(new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // E.g. a page one width away (position 1) is scaled to 0.85 and faded to 0.5
                // alpha; the scale never drops below 0.85.
                final float scale = Math.max(0.85f, 1 - Math.abs(position) * 0.15f);
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setAlpha(Math.max(0f, 1 - Math.abs(position) / 2));
            }
        }),
        FADE(new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Cancels the pager's own horizontal movement so pages stay in place and only
                // cross-fade; at position 0.5 alpha is 0.5.
                page.setTranslationX(-position * page.getWidth());
                page.setAlpha(Math.max(0f, 1 - Math.abs(position)));
            }
        });

        final ViewPager.PageTransformer transformer;

        TransitionType(ViewPager.PageTransformer transformer) {
            this.transformer = transformer;
        }

        public static TransitionType[] all() {
            // Ordered by declaration, so reordering the constants changes which type an index
            // selects.
            return values();
        }
    }

    private Transitions() {
    }

    public static void applyTransition(ViewPager pager, TransitionType type) {
        pager.setPageTransformer(false, type.transformer);
    }
}
