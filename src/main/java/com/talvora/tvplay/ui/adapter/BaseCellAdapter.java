/*
 * Contract for a cell source: a count plus one view per position.
 */
package com.talvora.tvplay.ui.adapter;

import android.view.View;

public interface BaseCellAdapter {
    public int getCount();
    public View getView(int position);
}
