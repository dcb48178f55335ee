/*
 * Horizontal row of cells built from a BaseCellAdapter. setAdapter asks the adapter for each view
 * by index and adds it with zero width and weight 1, so in a horizontal layout the cells split the
 * row width equally and sit vertically centred.
 */
package com.talvora.tvplay.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.talvora.tvplay.ui.adapter.BaseCellAdapter;

public class CellLayout extends LinearLayout {
    protected static final String TAG = "PagerChild";

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CellLayout(Context context) {
        super(context);
    }
    
    /**
     * Appends without removing existing children, so a second call adds a second set of cells; an
     * adapter count of zero adds nothing.
     */
    public void setAdapter(BaseCellAdapter adapter) {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            lp.gravity = Gravity.CENTER_VERTICAL;
            addView(adapter.getView(i), lp);
        }
    }
    
    @Override
    public View getChildAt(int index) {
        return super.getChildAt(index);
    }

}
