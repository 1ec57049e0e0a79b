/*
 * Draws divider strips between RecyclerView grid cells and reserves room for them. getItemOffsets
 * pads each item on its right and bottom by the divider drawable's intrinsic size, and leaves off
 * the right pad for items that end a row. onDraw then paints two strips for every visible child,
 * one along its right edge and one along its bottom edge, into that reserved space. The row and
 * column checks read the span count from a GridLayoutManager; with any other layout manager both
 * return false.
 */
package com.smart.nativepage.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.smart.webplatform.R;

/**
 * 水平和垂直方向自定义间隔
 *
 *
 */

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private static final String TAG = "GridItemDecoration";
    private final Drawable mDivider;

    public GridItemDecoration(Context context) {
        mDivider = context.getResources().getDrawable(R.drawable.line_divider_white);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Both passes walk the same visible children, so each child gets a right strip and a
        // bottom strip.
        drawVertical(c, parent);
        drawHorizontal(c, parent);
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The vertical strip starts just past the child's right margin and spans the child's
            // full height, including its top and bottom margins.
            final int left = child.getRight() + params.rightMargin;
            final int top = child.getTop() - params.topMargin;
            final int right = left + mDivider.getIntrinsicWidth();
            final int bottom = child.getBottom() + params.bottomMargin;
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    //画横向 Divider
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();
        for (int j = 0; j < childCount; j++) {
            final View child = parent.getChildAt(j);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            //画horizontal的divider 也要区分上下左右左右 left我们直接从view的左边开始
            final int left = child.getLeft() - params.leftMargin;
            // The horizontal strip sits just below the child's bottom margin and spans its width
            // plus its left and right margins.
            final int top = child.getBottom() + params.bottomMargin;
            final int right = child.getRight() + params.rightMargin;
            final int bottom = top + mDivider.getMinimumHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
        // 最后一列没有右侧 divider
        super.getItemOffsets(outRect, position, parent);
        // This right and bottom padding is the space onDraw paints the strips into.
        int width = mDivider.getIntrinsicWidth();
        int height = mDivider.getIntrinsicHeight();
        // 下面 将 人为设置 所有 divider 只有 右侧和底部
        outRect.set(0, 0, isLastSpan(position, parent) ? 0 : width, height);
    }

    /**
     * 判断当前元素 是否是 最后一排
     */
    public boolean isLastRow(int position, RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            // Counts the items after this one; with 9 items and 3 spans, position 6 gives 2, which
            // is below 3, so it is in the last row, while position 5 gives 3 and is not.
            int lastRowCount = parent.getAdapter().getItemCount() - position - 1;
            if (lastRowCount < spanCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前元素是否是最后一列
     */
    public boolean isLastSpan(int position, RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            // Positions are zero-based, so with 3 spans positions 2, 5 and 8 end a row, since
            // (2+1)%3 == 0.
            if ((position + 1) % spanCount == 0) {
                return true;
            }

        }
        return false;
    }

}
