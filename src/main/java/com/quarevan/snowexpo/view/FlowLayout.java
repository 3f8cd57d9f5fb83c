/*
 * Measures and lays out its children with one shared pass, placeChildren. onMeasure runs it
 * without placing anything to get the total height, and onLayout runs it again to position each
 * child. Widths include each child's margins, and only MarginLayoutParams are accepted so the
 * margin casts hold. GONE children take no space.
 */
package com.quarevan.snowexpo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new row when the next child does not fit.
 */
public class FlowLayout extends ViewGroup {
    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sums the width of all children as if on one row, so a layout that needs less than the
        // offered width shrinks to that sum.
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Each child is measured against the whole spec with no width used, so one child
                // may be as wide as the layout's content area.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                width += child.getMeasuredWidth() + margins(child).leftMargin + margins(child).rightMargin;
            }
        }
        // An UNSPECIFIED width means no limit, so everything stays on one row; otherwise the
        // content width is the spec size minus horizontal padding.
        int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // The width used is the smaller of the one-row total and the content width, e.g. children
        // of 100 and 150 px in a 200 px area give 200 and two rows.
        int height = placeChildren(Math.min(width, available), false);
        // resolveSize keeps the result within the spec: an EXACTLY size wins, and an AT_MOST size
        // caps the wanted size.
        setMeasuredDimension(resolveSize(Math.min(width, available) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows are rebuilt from the final width, so they match the measure pass when that width is
        // unchanged.
        placeChildren(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Walks the children in rows no wider than maxWidth, laying them out when layout is true;
     * returns the height of all rows.
     */
    private int placeChildren(int maxWidth, boolean layout) {
        // x is the next child's left edge within its row, y is the top of the current row, and
        // rowHeight is the tallest child so far in that row.
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = margins(child);
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // x > 0 lets a child wider than the row start its own row instead of leaving an empty
            // row above it; e.g. with maxWidth 200, children 120 and 100 wide land on two rows.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            if (layout) {
                int left = getPaddingLeft() + x + lp.leftMargin;
                int top = getPaddingTop() + y + lp.topMargin;
                // The frame is the measured size inset by the left and top margins; the right and
                // bottom margins only add spacing through w and h.
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
        // The last row's height is added here because it never triggered a wrap.
        return y + rowHeight;
    }

    private static MarginLayoutParams margins(View child) {
        // checkLayoutParams and the generate methods below make every child's params a
        // MarginLayoutParams, so this cast holds.
        return (MarginLayoutParams) child.getLayoutParams();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Params of another kind are converted, keeping their width and height with zero margins.
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Reads the layout_margin attributes given in XML.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
}
