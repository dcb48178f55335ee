/*
 * Keeps a list of tabs, each with a tag, a fragment class and arguments, and swaps fragments in a
 * separate container when the TabHost reports a tab change. setup must run before addTab, since
 * addTab uses the fragment manager and context it stores. The host registers itself as the
 * TabHost's listener, switches fragments in onTabChanged and then passes the event on to the
 * listener set by callers.
 */
package com.talvora.tvplay.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * A TabHost whose tabs are fragments. Each tab's fragment is created from its class on first
 * selection and added under the tab's tag to the container given to {@link #setup}; switching
 * tabs detaches the old fragment and attaches the new one.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    private TabHost.OnTabChangeListener mOnTabChangeListener;
    /**
     * The tab whose fragment is attached now; null before the first selection and after
     * clearAllTabs.
     */
    private TabInfo mLastTab;

    static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        /**
         * Set when the tab is first selected, or taken over from the manager in addTab.
         */
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    /**
     * Tab content of the TabHost itself: an empty view, the fragment shows in the container.
     */
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            // Zero minimum size, so the placeholder takes no space in the TabHost's own content
            // area.
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        // super.setup finds the TabWidget and content views in this host's layout.
        super.setup();
        mContext = context;
        mFragmentManager = manager;
        mContainerId = containerId;
        // super is called because this class's override only stores an outside listener.
        super.setOnTabChangedListener(this);
    }

    @Override
    public void setOnTabChangedListener(TabHost.OnTabChangeListener l) {
        // The callers' listener is kept aside and told after the fragments have been switched.
        mOnTabChangeListener = l;
    }

    /**
     * Requires setup first: mContext and mFragmentManager are null before it.
     */
    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new DummyTabFactory(mContext));
        String tag = tabSpec.getTag();
        TabInfo info = new TabInfo(tag, clss, args);
        // A fragment left under this tag (e.g. restored with the activity) is taken over
        // detached; it is attached again when its tab is selected.
        info.fragment = mFragmentManager.findFragmentByTag(tag);
        if (info.fragment != null && !info.fragment.isDetached()) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.detach(info.fragment);
            ft.commit();
        }
        mTabs.add(info);
        // Selects the first tab, which calls onTabChanged.
        addTab(tabSpec);
    }

    /**
     * Removes every tab and the fragments the tabs created.
     */
    @Override
    public void clearAllTabs() {
        // One transaction removes every fragment, and it is only begun when there is a fragment to
        // remove.
        FragmentTransaction ft = null;
        for (TabInfo info : mTabs) {
            if (info.fragment != null) {
                if (ft == null) {
                    ft = mFragmentManager.beginTransaction();
                }
                ft.remove(info.fragment);
            }
        }
        if (ft != null) {
            ft.commit();
            // Runs the removals at once, so tabs added again under the same tags do not find the
            // old fragments by tag.
            mFragmentManager.executePendingTransactions();
        }
        mTabs.clear();
        mLastTab = null;
        super.clearAllTabs();
    }

    @Override
    public void onTabChanged(String tabId) {
        TabInfo newTab = null;
        for (TabInfo info : mTabs) {
            // There is no break: if two tabs share a tag, the one added last wins.
            if (info.tag.equals(tabId)) {
                newTab = info;
            }
        }
        if (newTab == null) {
            // A tag not added through this class's addTab is an error.
            throw new IllegalStateException("No tab known for tag " + tabId);
        }
        // Selecting the current tab again changes no fragment but still tells the listener.
        if (mLastTab != newTab) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            if (mLastTab != null && mLastTab.fragment != null) {
                ft.detach(mLastTab.fragment);
            }
            if (newTab.fragment == null) {
                // Created from the class name with the tab's arguments and added under the tab's
                // tag, which lets addTab find it later.
                newTab.fragment = Fragment.instantiate(mContext, newTab.clss.getName(),
                        newTab.args);
                ft.add(mContainerId, newTab.fragment, newTab.tag);
            } else {
                // A fragment made earlier keeps its state; attaching recreates its view.
                ft.attach(newTab.fragment);
            }
            mLastTab = newTab;
            ft.commit();
            // Runs the switch now, so the new fragment's view is in place when the listener is
            // called.
            mFragmentManager.executePendingTransactions();
        }
        if (mOnTabChangeListener != null) {
            mOnTabChangeListener.onTabChanged(tabId);
        }
    }
}
