package com.talvora.tvplay.widget;

/**
 * Base of the app's page adapters, served to {@link ViewPager}. The support library's adapter
 * already does the work; this type is the one the app's adapters name.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
