/*
 * RecyclerView item decoration for linear lists that places the theme's list divider before chosen
 * items. getItemOffsets reserves room for the divider and for edge and divider padding, and onDraw
 * paints the divider just before each chosen child. A child gets a divider only if it is not at
 * position 0 and its ViewHolder implements DividerVisibilityProvider and returns true. Holders
 * that do not implement it fall back to showByDefault, which nothing here sets, so it stays false.
 */
package com.mivorio.dev137436.app217465;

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
    private int orientation;
    private int dividerPadding;
    private int edgeOffset;
    private boolean hasHeader;
    private boolean showByDefault;

    /**
     * Takes the divider from the theme's listDivider and rejects any orientation other than
     * HORIZONTAL or VERTICAL with IllegalArgumentException; the padding and the edge offset both
     * come from one dimension resource.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
            throw new IllegalArgumentException("invalid orientation");

        this.orientation = orientation;

        hasHeader = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = dividerPadding;
    }

    /**
     * Holders that implement the interface decide for themselves; all other holders get the
     * default.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);

        if (holder instanceof DividerVisibilityProvider)
            return ((DividerVisibilityProvider) holder).isDividerEnabled();

        return showByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();

        int startOffset = 0;
        int endOffset = 0;

        // With a header, the first real item is at position 1 and gets the leading edge offset,
        // and the last item gets the trailing one. Because of the else-if, a list whose first real
        // item is also its last gets only the leading offset.
        if (position == (hasHeader ? 1 : 0)) {
            startOffset = edgeOffset;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            endOffset = edgeOffset;
        }

        // Position 0 never gets a divider, which matches the check in onDraw.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            startOffset += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL)
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
            else
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);

            // Example for a vertical list with padding 16, edge offset 16 and a 1-pixel divider:
            // an opted-in item at position 1 gets startOffset 32 and a top offset of 33.
            if (orientation == LinearLayoutManager.VERTICAL)
                outRect.set(0, startOffset + divider.getIntrinsicHeight(), 0, endOffset);
            else
                outRect.set(startOffset + divider.getIntrinsicWidth(), 0, endOffset, 0);
        } else {
            if (orientation == LinearLayoutManager.VERTICAL)
                outRect.set(0, startOffset, 0, endOffset);
            else
                outRect.set(startOffset, 0, endOffset, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int start;
        int end;

        // The divider spans the parent's inner width in a vertical list, or its inner height in a
        // horizontal one.
        if (orientation == LinearLayoutManager.VERTICAL) {
            start = parent.getPaddingLeft();
            end = parent.getWidth() - parent.getPaddingRight();
        } else {
            start = parent.getPaddingTop();
            end = parent.getHeight() - parent.getPaddingBottom();
        }

        final int childCount = parent.getChildCount();
        final int size;

        if (orientation == LinearLayoutManager.VERTICAL)
            size = divider.getIntrinsicHeight();
        else
            size = divider.getIntrinsicWidth();

        // Skips the child at adapter position 0, matching getItemOffsets.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // Uses the same rule as getItemOffsets, so a divider is drawn only where space was
            // reserved for it.
            if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                if (orientation == LinearLayoutManager.VERTICAL) {
                    // The divider sits directly above the child's top margin; adding the
                    // translation, rounded by the 0.5 offset, makes it follow item animations.
                    final int top = child.getTop() - params.topMargin - size + (int) (child.getTranslationY() + 0.5f);

                    divider.setBounds(start, top, end, top + size);
                } else {
                    final int left = child.getLeft() - params.leftMargin - size + (int) (child.getTranslationX() + 0.5f);

                    divider.setBounds(left, start, left + size, end);
                }

                divider.draw(c);
            }
        }
    }

    /**
     * Implemented by ViewHolders that decide item by item whether a divider is shown before them.
     */
    public interface DividerVisibilityProvider {
        boolean isDividerEnabled();
    }
}
