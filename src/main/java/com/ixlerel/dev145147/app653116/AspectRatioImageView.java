/*
 * Sizes an image view from its drawable's intrinsic aspect ratio during measurement. The
 * constructor reads layout attributes once. They choose which side is derived from the other, and
 * they can name an ancestor view whose size, scaled by a ratio, further caps the space available.
 * onMeasure first takes the content box from the measure specs minus padding. It narrows that box
 * by the nearest matching ancestor up the parent chain, then turns the chosen rule into EXACTLY
 * specs for ImageView's own measurement.
 */
package com.ixlerel.dev145147.app653116;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A {@link android.widget.ImageView} subclass that has the ability to change the canvas size
 * according to the given image content dimensions.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean measureHeightByWidth;
    private final boolean measureWidthByHeight;
    /**
     * Resource id of the ancestor used as a size cap; -1 means none, and in onMeasure the ancestor
     * is found by comparing ids while walking up the parents.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's size used as the cap; if both stay at 1.0 the ancestor is
     * skipped entirely, even when parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // adjustAspect is a bitmask: 1 derives height from width, 2 derives width from height, and
        // 3 fits the drawable inside both bounds while keeping its aspect ratio.
        measureHeightByWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustAspect, 0) & 1) == 1;
        measureWidthByHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustAspect, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_ancestorId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_ancestorWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_ancestorHeightRatio, 1.0f);
        // Every value is copied into final fields before recycling, since the TypedArray must not
        // be read afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();
        // Content space after padding; this goes negative when padding exceeds the spec size.
        double maxPossibleWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxPossibleHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View view = (View) getParent();
            while (view != null) {
                if (view.getId() == parentId) {
                    final ViewGroup.LayoutParams parentParams = view.getLayoutParams();
                    if (parentParams != null) {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // then. Example: measured width 1000, widthRatio 0.5, paddingX 20 gives a
                        // cap of 480.
                        double maxParentWidth = (parentParams.width > 0) ? parentParams.width : view.getMeasuredWidth();
                        maxParentWidth *= widthRatio;
                        maxParentWidth -= paddingX;
                        double maxParentHeight = (parentParams.height > 0) ? parentParams.height : view.getMeasuredHeight();
                        maxParentHeight *= heightRatio;
                        maxParentHeight -= paddingY;
                        // The cap can only shrink the bound, and a non-positive cap, such as from
                        // an ancestor measured as 0, is ignored.
                        if (maxParentWidth > 0 && maxPossibleWidth > maxParentWidth) {
                            maxPossibleWidth = maxParentWidth;
                        }
                        if (maxParentHeight > 0 && maxPossibleHeight > maxParentHeight) {
                            maxPossibleHeight = maxParentHeight;
                        }
                    }
                    // Only the nearest ancestor with a matching id is used.
                    break;
                }
                view = (View) view.getParent();
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (measureHeightByWidth && measureWidthByHeight) {
                final double width = drawable.getIntrinsicWidth();
                final double height = drawable.getIntrinsicHeight();

                if (width > 0 && height > 0) {
                    double widthScale = Math.abs(maxPossibleWidth / width);
                    double heightScale = Math.abs(maxPossibleHeight / height);
                    // An UNSPECIFIED size of 0, as in a scroll view, bounds nothing: the other side
                    // alone sets the scale.
                    if (widthMode == MeasureSpec.UNSPECIFIED && widthSize == 0) widthScale = heightScale;
                    if (heightMode == MeasureSpec.UNSPECIFIED && heightSize == 0) heightScale = widthScale;
                    // Example: a 200x100 drawable in a 400x300 content box gives scales 2.0 and
                    // 3.0; the smaller, 2.0, yields 400x200 plus padding, so the image fits inside
                    // both bounds.
                    double scale = Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    int finalWidth = (int) ((width * scale) + 0.5) + paddingX;
                    int finalHeight = (int) ((height * scale) + 0.5) + paddingY;
                    // EXACTLY on both sides makes ImageView take these sizes instead of the
                    // parent's original specs.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    // A drawable without an intrinsic size, which reports -1, can't give a ratio,
                    // so plain ImageView measuring applies.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (measureHeightByWidth) {
                final double width = drawable.getIntrinsicWidth();

                if (width > 0) {
                    final double height = drawable.getIntrinsicHeight();

                    // Height follows the available width: a 300x150 drawable with 600 px of
                    // content width gives 600*150/300 = 300, plus vertical padding; the width spec
                    // passes through unchanged.
                    int finalHeight = (int) (
                            maxPossibleWidth * height / width + 0.5) + paddingY;

                    int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(
                            finalHeight,
                            MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec2);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (measureWidthByHeight) {
                int height = drawable.getIntrinsicHeight();

                if (height > 0) {
                    double width = drawable.getIntrinsicWidth();
                    // Mirror of the case above: width follows the available height, and the height
                    // spec is kept as given.
                    int finalWidth = (int) (
                            maxPossibleHeight * width / height + 0.5) + paddingX;
                    int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(
                            finalWidth,
                            MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec2, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
