/*
 * Reserves space for and draws a divider drawable before chosen items of a vertical or horizontal
 * linear RecyclerView. The constructor reads the theme's list divider and one padding dimension.
 * Both getItemOffsets and onDraw ask hasDividerFor whether a child gets a divider: the view holder
 * decides when it implements Divisible, and defaultDivider decides otherwise. getItemOffsets adds
 * the divider size plus padding before each qualifying item past position 0, and edge padding at
 * one leading position and at the last item. onDraw then paints the divider at the start of that
 * gap.
 */
package com.ixlerel.dev145147.app653116;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int     orientation;
    /**
     * Answer used for holders that do not implement Divisible; nothing here assigns it, so it
     * keeps Java's default of false.
     */
    private boolean defaultDivider;
    /**
     * When true, the leading edge padding goes to position 1 instead of position 0; the
     * constructor sets it to true.
     */
    private boolean firstItemDivider;
    /**
     * Added to every divider offset, so a gap of this size separates the drawn divider from the
     * item after it.
     */
    private int     padding;
    /**
     * Extra space before the leading padded item and after the last item; starts equal to padding.
     */
    private int     edgePadding;

    /**
     * A view holder implements this to choose, item by item, whether a divider goes before it.
     */
    public interface Divisible {
        boolean isDivisible();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation) {
        // Looks up the theme's android:listDivider; as the only requested attribute, it is read
        // back at index 0.
        final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, new int[]{
                android.R.attr.listDivider
        });
        divider = typedArray.getDrawable(0);
        typedArray.recycle();
        // Only the two LinearLayoutManager constants are accepted, since both drawing and offsets
        // branch on them.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        firstItemDivider = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = padding;
    }

    private boolean hasDividerFor(View view, RecyclerView parent) {
        final RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof Divisible) {
            return ((Divisible) viewHolder).isDivisible();
        } else {
            return defaultDivider;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildLayoutPosition(view);
        // This is the item count, so the last valid position is one less.
        final int lastItemPos = parent.getAdapter().getItemCount();
        // Example: with firstItemDivider true, only position 1 gets edgePadding here; every other
        // position gets 0.
        int topPad = position == (firstItemDivider ? 1 : 0) ? edgePadding : 0;
        // Only the last item gets trailing padding, unless it is also the leading-padded one; with
        // two items and firstItemDivider true, position 1 gets topPad and bottomPad 0.
        int bottomPad = position != (firstItemDivider ? 1 : 0) && position == lastItemPos - 1 ? edgePadding : 0;
        // Position 0 never gets divider space, even when its holder says it is divisible.
        if (position > 0 && hasDividerFor(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Example: with a 2px divider, padding 16 and position 1 as leading item, the top
                // offset is 2 + 16 + 16 = 34.
                outRect.set(0, divider.getIntrinsicHeight() + topPad + padding, 0, bottomPad);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                // Same values as the vertical case, moved onto the left and right edges.
                outRect.set(divider.getIntrinsicWidth() + topPad + padding, 0, bottomPad, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Items without a divider keep only their edge padding.
                outRect.set(0, topPad, 0, bottomPad);
            } else {
                outRect.set(topPad, 0, bottomPad, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int childCount = parent.getChildCount();
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            int bottom = 0;
            int top = 0;
            View child = null;
            RecyclerView.LayoutParams params = null;
            final int dH = divider.getIntrinsicHeight();

            // Starts at child index 1, so the first attached child, whatever its adapter position,
            // never gets a divider drawn.
            for (int i = 1; i < childCount; i++) {
                child = parent.getChildAt(i);
                if (hasDividerFor(child, parent)) {
                    params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Derived from the child's top minus its margin plus rounded translation, so
                    // the divider follows animated items and sits at the start of the reserved
                    // gap.
                    top = child.getTop() - params.topMargin +
                          (int) (child.getTranslationY() + 0.5f);
                    bottom = top + dH;
                    // Spans the parent's width inside its horizontal padding.
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int childCount = parent.getChildCount();
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            int left = 0;
            int right = 0;
            View child = null;
            RecyclerView.LayoutParams params = null;
            final int dW = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                child = parent.getChildAt(i);
                if (hasDividerFor(child, parent)) {
                    params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Horizontal case of the same calculation, using left edge, margin and X
                    // translation.
                    left = child.getLeft() - params.leftMargin +
                           (int) (child.getTranslationX() + 0.5f);
                    right = left + dW;
                    // Spans the parent's height inside its vertical padding.
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
