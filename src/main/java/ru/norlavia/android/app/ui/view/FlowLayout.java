/*
 * A ViewGroup that places children one after another along a main axis and wraps to a new line
 * when the next child would overrun the available size or asks for a break. The main axis is the
 * width when orientation is 0 and the height otherwise. onMeasure measures each visible child,
 * computes its top-left corner including padding and stores it in the child's LayoutParams.
 * onLayout only reads those stored positions, so layout relies on measure having run first.
 * Spacing comes from per-child attributes when they are set and from the container's values
 * otherwise. An optional debug mode draws that spacing over the children.
 */
package ru.norlavia.android.app.ui.view;

import ru.norlavia.android.app.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FlowLayout extends ViewGroup {
    /**
     * Default gaps in pixels after each child along a line and between lines; children can
     * override them through LayoutParams.
     */
    public int horizontalSpacing = 0;
    public int verticalSpacing = 0;
    /**
     * 0 lays out horizontal rows; any other value lays out vertical columns, which swaps the roles
     * of width and height in onMeasure.
     */
    public int orientation = 0;

    /**
     * When true, drawChild overlays spacing arrows and line-break marks.
     */
    public boolean debugMode = false;

    public FlowLayout(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // When a child is added, params of any other type are converted through
        // generateLayoutParams(ViewGroup.LayoutParams), which leaves per-child spacing unset.
        return p instanceof LayoutParams;
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        final boolean more = super.drawChild(canvas, child, drawingTime);
        // The overlay is drawn after the child so it sits on top of it.
        drawDebugLines(canvas, child);
        return more;
    }

    public final Paint createPaint(@ColorInt int color) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(2.f);
        return paint;
    }

    /**
     * For each child, draws an arrow from its right edge across its horizontal gap and one from
     * its bottom edge down its vertical gap, each ending in two 4-pixel head strokes. A per-child
     * margin is drawn yellow and a container spacing green. An explicit margin of 0 draws nothing,
     * because the first test needs a positive value and the second needs the margin to be unset.
     */
    public final void drawDebugLines(Canvas canvas, View child) {
        if (debugMode) {
            final Paint marginPaint = createPaint(Color.YELLOW);
            final Paint paddingPaint = createPaint(Color.GREEN);
            final Paint breakPaint = createPaint(Color.RED);

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.horizontalMargin > 0) {
                final float startX = child.getRight();
                final float startY = child.getTop() + child.getHeight() / 2.f;
                canvas.drawLine(
                        startX,
                        startY,
                        startX + lp.horizontalMargin,
                        startY,
                        marginPaint
                );
                canvas.drawLine(
                        startX + lp.horizontalMargin - 4.f,
                        startY - 4.f,
                        startX + lp.horizontalMargin,
                        startY,
                        marginPaint
                );
                canvas.drawLine(
                        startX + lp.horizontalMargin - 4.f,
                        startY + 4.f,
                        startX + lp.horizontalMargin,
                        startY,
                        marginPaint
                );
            } else if (!lp.hasHorizontalMargin() && horizontalSpacing > 0) {
                final float startX = child.getRight();
                final float startY = child.getTop() + child.getHeight() / 2.f;
                canvas.drawLine(
                        startX,
                        startY,
                        startX + horizontalSpacing,
                        startY,
                        paddingPaint
                );
                canvas.drawLine(
                        startX + horizontalSpacing - 4.f,
                        startY - 4.f,
                        startX + horizontalSpacing,
                        startY,
                        paddingPaint
                );
                canvas.drawLine(
                        startX + horizontalSpacing - 4.f,
                        startY + 4.f,
                        startX + horizontalSpacing,
                        startY,
                        paddingPaint
                );
            }

            if (lp.verticalMargin > 0) {
                final float startX = child.getLeft() + child.getWidth() / 2.f;
                final float startY = child.getBottom();
                canvas.drawLine(
                        startX,
                        startY,
                        startX,
                        startY + lp.verticalMargin,
                        marginPaint
                );
                canvas.drawLine(
                        startX - 4.f,
                        startY + lp.verticalMargin - 4.f,
                        startX,
                        startY + lp.verticalMargin,
                        marginPaint
                );
                canvas.drawLine(
                        startX + 4.f,
                        startY + lp.verticalMargin - 4.f,
                        startX,
                        startY + lp.verticalMargin,
                        marginPaint
                );
            } else if (!lp.hasVerticalMargin() && verticalSpacing > 0) {
                final float startX = child.getLeft() + child.getWidth() / 2.f;
                final float startY = child.getBottom();
                canvas.drawLine(
                        startX,
                        startY,
                        startX,
                        startY + verticalSpacing,
                        paddingPaint
                );
                canvas.drawLine(
                        startX - 4.f,
                        startY + verticalSpacing - 4.f,
                        startX,
                        startY + verticalSpacing,
                        paddingPaint
                );
                canvas.drawLine(
                        startX + 4.f,
                        startY + verticalSpacing - 4.f,
                        startX,
                        startY + verticalSpacing,
                        paddingPaint
                );
            }

            // A red 12-pixel tick marks a forced break. It is vertical on the child's left edge in
            // row mode and horizontal on its top edge in column mode.
            if (lp.breakBefore) {
                if (orientation == 0) {
                    final float x = child.getLeft();
                    final float y = child.getTop() + child.getHeight() / 2.f;
                    canvas.drawLine(x, y - 6.f, x, y + 6.f, breakPaint);
                } else {
                    final float x = child.getLeft() + child.getWidth() / 2.f;
                    final float y = child.getTop();
                    canvas.drawLine(x - 6.f, y, x + 6.f, y, breakPaint);
                }
            }
        }
    }

    @Override
    public FlowLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public FlowLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public FlowLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public final int getItemHorizontalSpacing(LayoutParams lp) {
        // -1 means unset and falls back to the container spacing; an explicit 0 removes the gap
        // for that child.
        return lp.hasHorizontalMargin() ? lp.horizontalMargin : horizontalSpacing;
    }

    public final int getItemVerticalSpacing(LayoutParams lp) {
        return lp.hasVerticalMargin() ? lp.verticalMargin : verticalSpacing;
    }

    public final void readAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        // Spacing and orientation default to 0. The recycle in finally returns the array even if a
        // read throws.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TeaserFlowLayout);
        try {
            this.horizontalSpacing = a.getDimensionPixelSize(R.styleable.TeaserFlowLayout_flowHorizontalSpacing, 0);
            this.verticalSpacing = a.getDimensionPixelSize(R.styleable.TeaserFlowLayout_flowVerticalSpacing, 0);
            this.orientation = a.getInteger(R.styleable.TeaserFlowLayout_flowOrientation, 0);
            this.debugMode = a.getBoolean(R.styleable.TeaserFlowLayout_flowDebugDraw, false);
        } finally {
            a.recycle();
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // lp.x and lp.y already include padding, so children land exactly where onMeasure put
            // them.
            child.layout(
                    lp.x,
                    lp.y,
                    lp.x + child.getMeasuredWidth(),
                    lp.y + child.getMeasuredHeight()
            );
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxSize = MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingRight() - getPaddingLeft();
        int maxCrossSize = MeasureSpec.getSize(heightMeasureSpec)
                - getPaddingTop() - getPaddingBottom();
        int mainMode = MeasureSpec.getMode(widthMeasureSpec);
        int crossMode = MeasureSpec.getMode(heightMeasureSpec);

        // In column mode the height limit and mode drive wrapping instead of the width.
        if (this.orientation != 0) {
            maxSize = maxCrossSize;
            mainMode = crossMode;
        }

        int mainSize = 0;
        int crossSize = 0;

        // position along the current line, including the spacing after the last child
        int lineMainSize = 0;
        // cross size of the current line, including spacing
        int lineCrossSpace = 0;
        // cross size of the current line, without spacing
        int lineCrossSize = 0;
        // cross offset of the current line
        int lineOffset = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            // GONE children take no space and get no new position.
            if (child.getVisibility() == GONE) {
                continue;
            }

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // Each child is measured against the whole content area, not against the space left on
            // the current line.
            int widthSpec = getChildMeasureSpec(widthMeasureSpec,
                    getPaddingLeft() + getPaddingRight(), lp.width);
            int heightSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(), lp.height);
            child.measure(widthSpec, heightSpec);

            int mainSpace = getItemHorizontalSpacing(lp);
            int crossSpace = getItemVerticalSpacing(lp);
            int childMainSize = child.getMeasuredWidth();
            int childCrossSize = child.getMeasuredHeight();

            // The swap lets the code below treat the main axis as the line direction in both
            // orientations.
            if (this.orientation != 0) {
                int spaceTmp = mainSpace;
                mainSpace = crossSpace;
                crossSpace = spaceTmp;

                int sizeTmp = childMainSize;
                childMainSize = childCrossSize;
                childCrossSize = sizeTmp;
            }

            // childEnd is where this child would end on the current line; lineMainSize adds its
            // trailing gap, so the next child starts after that gap. Example in row mode with a
            // width of 100, spacing of 10 and three children 40 pixels wide: the ends are 40 and
            // 90, and the third child would end at 140.
            int childEnd = lineMainSize + childMainSize;
            lineMainSize = childEnd + mainSpace;

            // Wrapping compares childEnd without the trailing gap, so a gap that alone overflows
            // does not force a wrap. With an UNSPECIFIED main mode only breakBefore starts a new
            // line. In the example the third child wraps: with children 20 high and a vertical
            // spacing of 5, lineOffset becomes 25 and the child starts at 0.
            if (lp.breakBefore || (mainMode != MeasureSpec.UNSPECIFIED && childEnd > maxSize)) {
                // start a new line with this child
                lineOffset += lineCrossSpace;
                lineCrossSpace = childCrossSize + crossSpace;
                lineMainSize = childMainSize + mainSpace;
                lineCrossSize = childCrossSize;
                childEnd = childMainSize;
            }

            // A line's cross extent is its tallest child plus the gap, so the next line's offset
            // clears every child on this one.
            lineCrossSpace = Math.max(lineCrossSpace, crossSpace + childCrossSize);
            lineCrossSize = Math.max(lineCrossSize, childCrossSize);

            int startX;
            int startY;
            // childEnd - childMainSize is the child's start along the line, and lineOffset is the
            // start of its line across.
            if (this.orientation == 0) {
                startX = getPaddingLeft() + childEnd - childMainSize;
                startY = getPaddingTop() + lineOffset;
            } else {
                startX = getPaddingLeft() + lineOffset;
                startY = getPaddingTop() + childEnd - childMainSize;
            }

            lp.setPosition(startX, startY);

            // mainSize is the end of the longest line without its trailing gap. crossSize is the
            // current line's offset plus its tallest child, again without the gap below. The
            // example measures 90 by 45 before padding.
            mainSize = Math.max(mainSize, childEnd);
            crossSize = lineOffset + lineCrossSize;
        }

        int resultMainSize = mainSize;
        int resultCrossSize = crossSize;

        if (this.orientation == 0) {
            resultMainSize += getPaddingLeft() + getPaddingRight();
            resultCrossSize += getPaddingTop() + getPaddingBottom();
        } else {
            resultMainSize += getPaddingTop() + getPaddingBottom();
            resultCrossSize += getPaddingLeft() + getPaddingRight();
        }

        // resolveSize follows the parent's spec: an exact size wins, an at-most size caps the
        // result, and an unspecified spec takes the computed size.
        if (this.orientation == 0) {
            setMeasuredDimension(
                    resolveSize(resultMainSize, widthMeasureSpec),
                    resolveSize(resultCrossSize, heightMeasureSpec)
            );
        } else {
            setMeasuredDimension(
                    resolveSize(resultCrossSize, widthMeasureSpec),
                    resolveSize(resultMainSize, heightMeasureSpec)
            );
        }
    }

    /**
     * onMeasure writes x and y and onLayout reads them. The margins use -1 for unset, so that 0
     * can mean no gap.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int x, y;

        public int horizontalMargin = -1;
        public int verticalMargin = -1;

        /**
         * When true the child always starts a new line, even if it would fit on the current one.
         */
        public boolean breakBefore = false;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Copied params keep only width and height; spacing stays unset and no break is requested.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            readAttributes(context, attrs);
        }

        public final void readAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TeaserFlowLayout_Layout);
            try {
                this.horizontalMargin = a.getDimensionPixelSize(R.styleable.TeaserFlowLayout_Layout_flowLayout_horizontalSpacing, -1);
                this.verticalMargin = a.getDimensionPixelSize(R.styleable.TeaserFlowLayout_Layout_flowLayout_verticalSpacing, -1);
                this.breakBefore = a.getBoolean(R.styleable.TeaserFlowLayout_Layout_flowLayout_newLine, false);
            } finally {
                a.recycle();
            }
        }

        public boolean hasHorizontalMargin() {
            return horizontalMargin != -1;
        }

        public boolean hasVerticalMargin() {
            return verticalMargin != -1;
        }

        public void setPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
