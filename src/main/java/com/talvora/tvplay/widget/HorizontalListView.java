/*
 * Lays out an adapter's items as one row of child views, left to right, with a fixed gap where the
 * divider is drawn. Any adapter change sets mDataChanged; the next measure or layout pass then
 * calls fillCells, which asks the adapter for every position and keeps child i in step with item
 * i. Measuring sums the cells' natural widths, and focus changes scroll the row. Views are only
 * reused at the same index.
 */
package com.talvora.tvplay.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.talvora.tvplay.R;

/**
 * A list laid out left to right: one view per adapter item, the divider between them. The cells
 * take D-pad focus themselves; the row scrolls to keep the focused cell in sight. A data change
 * binds every cell again, handing each its current view for reuse.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * May be null; then the row has no cells.
     */
    private ListAdapter mAdapter;
    private Drawable mDivider;
    private int mDividerWidth;
    /**
     * True from an adapter change until fillCells has rebuilt the cells.
     */
    private boolean mDataChanged;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The cells are rebuilt in the next measure or layout, not here.
            mDataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Invalidation is handled as an ordinary change.
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
        Drawable divider = a.getDrawable(R.styleable.HorizontalListView_android_divider);
        if (divider != null) {
            mDivider = divider;
            // The divider width starts at the drawable's intrinsic width, or 0 when it has none.
            mDividerWidth = divider.getIntrinsicWidth() > 0 ? divider.getIntrinsicWidth() : 0;
        }
        // An explicit dividerWidth attribute overrides that; the gap stays even without a divider
        // drawable, e.g. dividerWidth 8dp with no divider gives empty 8dp gaps.
        mDividerWidth = a.getDimensionPixelSize(R.styleable.HorizontalListView_dividerWidth,
                mDividerWidth);
        if (a.hasValue(R.styleable.HorizontalListView_android_fadingEdgeLength)) {
            setFadingEdgeLength(a.getDimensionPixelSize(
                    R.styleable.HorizontalListView_android_fadingEdgeLength, 0));
        }
        // Fading edges are on only when requiresFadingEdge has a non-zero value.
        setHorizontalFadingEdgeEnabled(a.getInt(
                R.styleable.HorizontalListView_android_requiresFadingEdge, 0) != 0);
        a.recycle();
        // Descendants get focus before the list itself, so D-pad focus lands on a cell.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        // Needed so the view's own draw pass runs, which paints the fading edges.
        setWillNotDraw(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // The old adapter stops being observed, so its changes no longer reach this view.
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // Every old cell is dropped and the row scrolls back to its start; fillCells builds new
        // cells from the new adapter.
        removeAllViewsInLayout();
        scrollTo(0, 0);
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return getFocusedChild();
    }

    /**
     * Moves the focus to the cell of the position.
     */
    @Override
    public void setSelection(int position) {
        // Works because child i always holds item i; an out-of-range position gives null, and
        // nothing happens.
        View child = getChildAt(position);
        if (child != null) {
            child.requestFocus();
        }
    }

    /**
     * Binds one view per item, reusing the view that held the position before.
     */
    private void fillCells() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // The view at the same index is offered to the adapter to rebind.
            View old = getChildAt(i);
            View child = mAdapter.getView(i, old, this);
            if (child == null) {
                // A null from the adapter is replaced by an empty view, so positions stay in line
                // with child indexes.
                child = new View(getContext());
            }
            if (child != old) {
                if (old != null) {
                    // The old view is removed before the new one goes in at the same index.
                    removeViewInLayout(old);
                }
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    // Default params: as wide as the content, as tall as the row.
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                }
                // The InLayout variants add a view without requesting another layout, since this
                // runs inside measure or layout.
                addViewInLayout(child, i, lp, true);
            }
        }
        // Extra children left from a longer data set are removed from the end.
        while (getChildCount() > count) {
            removeViewInLayout(getChildAt(getChildCount() - 1));
        }
        mDataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mDataChanged) {
            fillCells();
        }
        int vertical = getPaddingTop() + getPaddingBottom();
        int width = getPaddingLeft() + getPaddingRight();
        int height = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // A fixed width is measured exactly; WRAP_CONTENT or MATCH_PARENT cells are measured
            // unbounded, at their natural width, since the row scrolls.
            int childWidthSpec = lp.width >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, vertical, lp.height);
            child.measure(childWidthSpec, childHeightSpec);
            // Example: three 100 px cells with an 8 px divider and no padding sum to 316 px;
            // resolveSize then limits this by the parent's spec.
            width += child.getMeasuredWidth() + (i > 0 ? mDividerWidth : 0);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height + vertical, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mDataChanged) {
            fillCells();
            // The data changed after measuring: the cells are rebuilt and measured again at the
            // bounds already given, so the layout uses fresh sizes.
            measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.layout(left, top, left + child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());
            // Each cell starts one divider width past the previous cell's right edge.
            left += child.getMeasuredWidth() + mDividerWidth;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn over the children, in the gap after each cell except the last; a divider of zero
        // width is never drawn.
        if (mDivider != null && mDividerWidth > 0) {
            int count = getChildCount();
            for (int i = 0; i < count - 1; i++) {
                View child = getChildAt(i);
                mDivider.setBounds(child.getRight(), child.getTop(),
                        child.getRight() + mDividerWidth, child.getBottom());
                mDivider.draw(canvas);
            }
        }
    }

    /**
     * Scrolls the row so that a newly focused cell is wholly in sight.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        int visibleLeft = getScrollX() + getPaddingLeft();
        int visibleRight = getScrollX() + getWidth() - getPaddingRight();
        if (child.getRight() > visibleRight) {
            // The cell runs past the right edge: scroll right by its overflow, but never so far
            // that its left edge leaves sight. Example: with 0..500 visible, a cell at 450..600
            // scrolls 100, and a cell at 100..700 also scrolls 100, aligning its left edge.
            scrollBy(Math.min(child.getRight() - visibleRight,
                    child.getLeft() - visibleLeft), 0);
        } else if (child.getLeft() < visibleLeft) {
            // The cell starts before the left edge: scroll left until its left edge meets the
            // padding.
            scrollBy(child.getLeft() - visibleLeft, 0);
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        int count = getChildCount();
        // Total content width: the last cell's right edge plus the right padding.
        return count == 0 ? 0 : getChildAt(count - 1).getRight() + getPaddingRight();
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        // Full left fade whenever the row is scrolled at all.
        return getScrollX() > 0 ? 1.0f : 0.0f;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        // Full right fade while content extends past the visible right edge.
        return computeHorizontalScrollRange() > getScrollX() + getWidth() ? 1.0f : 0.0f;
    }
}
