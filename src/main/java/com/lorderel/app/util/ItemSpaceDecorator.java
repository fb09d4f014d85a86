/*
 * Adds spacing between RecyclerView items by giving every item except the first a top and left
 * offset.
 */
package com.lorderel.app.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a gap before every item but the first: verticalSpace above it in a vertical list,
 * horizontalSpace to its left in a horizontal one.
 */
public class ItemSpaceDecorator extends RecyclerView.ItemDecoration {
    private final int verticalSpace;
    private final int horizontalSpace;

    public ItemSpaceDecorator(int verticalSpace, int horizontalSpace) {
        this.verticalSpace = verticalSpace;
        this.horizontalSpace = horizontalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Position 0 gets no gap, and neither does a view with no adapter position (NO_POSITION,
        // -1), such as an item being removed.
        if (parent.getChildAdapterPosition(view) > 0) {
            // Both offsets are set whatever the orientation; pass 0 for the one that should not
            // apply.
            outRect.top = verticalSpace;
            outRect.left = horizontalSpace;
        }
    }
}
