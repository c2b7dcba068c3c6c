/*
 * Stand-in for the ParallaxPagerTransformer library (no registry here serves it), with only the
 * members the app calls, written from its callers.
 */
package com.xgc1986.parallaxPagerTransformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shifts the child with the given id against its page while the page scrolls.
 */
public class ParallaxPagerTransformer implements ViewPager.PageTransformer {
    private final int viewId;

    public ParallaxPagerTransformer(int viewId) {
        this.viewId = viewId;
    }

    @Override
    public void transformPage(View page, float position) {
        View child = page.findViewById(viewId);
        if (child != null && position > -1 && position < 1) {
            child.setTranslationX(-position * page.getWidth() / 2);
        }
    }
}
