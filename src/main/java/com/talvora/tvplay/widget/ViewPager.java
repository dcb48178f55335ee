/*
 * Gives app code its own pager and page-listener types, while paging and callbacks stay exactly as
 * the support library's pager provides them.
 */
package com.talvora.tvplay.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pager, over the support library's. It pages {@link PagerAdapter}s and declares the
 * page listener the fragments implement.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    /**
     * Page callbacks, the same as the support library's.
     */
    public interface OnPageChangeListener extends
            android.support.v4.view.ViewPager.OnPageChangeListener {
    }

    /**
     * Only the layout-inflation constructor is declared, so code cannot build this pager from a
     * Context alone.
     */
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
