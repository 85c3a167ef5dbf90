/*
 * RecyclerView decoration for linear lists that draws the theme's list divider only before items
 * whose view holder opts in through DividerVisibility, and never before the item at position 0.
 * getItemOffsets reserves room for the divider plus padding and adds an edge offset at the start
 * and end of the list; onDraw then paints the divider at the leading edge of each qualifying
 * visible child. Both methods use the same position and visibility test, which keeps the reserved
 * space and the painted dividers in step.
 */
package com.mivorio.dev137436.app218323;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The theme's android:listDivider; its intrinsic height or width is the divider thickness.
     */
    private Drawable divider;
    private int orientation;
    private int edgeOffset;
    /**
     * When true, the start edge offset goes on position 1 instead of position 0.
     */
    private boolean firstItemDivider;
    /**
     * Used for holders that do not implement DividerVisibility; it is false here, so those holders
     * get no divider.
     */
    private boolean drawByDefault;
    private int dividerPadding;

    /**
     * Orientation must be LinearLayoutManager HORIZONTAL or VERTICAL, or an
     * IllegalArgumentException is thrown; the divider padding and the edge offset both come from
     * the same dimension.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        firstItemDivider = true;
        Resources res = context.getResources();
        dividerPadding = res.getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = dividerPadding;
    }

    private boolean isDividerVisible(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        return viewHolder instanceof DividerVisibility ? ((DividerVisibility) viewHolder).isDividerEnabled() : drawByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        // Needs an attached adapter, since the total count is read from it.
        int totalItems = parent.getAdapter().getItemCount();

        int startOffset = 0;
        int endOffset = 0;
        // Example with five items and firstItemDivider true: position 1 gets the start edge
        // offset, position 4 gets the end one, and position 0 gets neither. With two items,
        // position 1 matches the first test, so the end offset is skipped.
        if (itemPosition == (firstItemDivider ? 1 : 0)) {
            startOffset = edgeOffset;
        } else if (itemPosition == totalItems - 1) {
            endOffset = edgeOffset;
        }

        // A visible divider adds padding and the divider thickness on the leading side. Example,
        // vertical: padding 16 px and a 1 px divider at position 1 give a top offset of 16 + 16 +
        // 1 = 33.
        if (itemPosition > 0 && isDividerVisible(view, parent)) {
            startOffset += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, startOffset + divider.getIntrinsicHeight(), 0, endOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(startOffset + divider.getIntrinsicWidth(), 0, endOffset, 0);
            }
        } else {
            // Without a divider, only the edge offsets apply, if any.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, startOffset, 0, endOffset);
            } else {
                outRect.set(startOffset, 0, endOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Vertical dividers span the parent's width inside its padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // As in getItemOffsets, the item at position 0 never gets a divider.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider starts at the child's top edge less its top margin, and the
                    // rounded translation moves it with the child during item animations.
                    final int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal dividers span the parent's height inside its padding and start at each
            // qualifying child's left edge less its left margin, shifted by its translation.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders to decide, item by item, whether a divider precedes them.
     */
    public interface DividerVisibility {
        public boolean isDividerEnabled();
    }

}
