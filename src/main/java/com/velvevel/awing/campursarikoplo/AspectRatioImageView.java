/*
 * Measures an ImageView so that its drawable keeps its intrinsic aspect ratio along the axes
 * chosen by the fitTo attribute. The constructor reads the layout attributes once into final
 * fields. onMeasure starts from the size the parent offers, minus padding, and may cap it by a
 * scaled size of a named ancestor. It then derives the dependent axis from the drawable's
 * intrinsic width and height and passes exact specs to ImageView's own measuring. When there is no
 * drawable, no fit flag, or no usable intrinsic size, the incoming specs pass through unchanged.
 */
package com.velvevel.awing.campursarikoplo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

@SuppressWarnings("UnusedDeclaration")
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;

    private final boolean matchHeight;

    /**
     * Resource id of an ancestor whose scaled size caps the available space; View.NO_ID, the
     * default, turns the cap off.
     */
    private final int parentId;

    /**
     * Multiplier on the ancestor's width before it is used as a cap. It defaults to 1, and when
     * both ratios are 1 the ancestor lookup is skipped entirely.
     */
    private final double widthRatio;

    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        // Delegates with a default style of 0, so values come from the XML attributes and the
        // theme.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitTo is a bit set: bit 1 means match width and bit 2 means match height. A value
        // of 3 sets both, which makes the drawable fit inside both axes.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 0x00000001) == 0x00000001;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 0x00000002) == 0x00000002;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_maxSizeParent, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // Returns the TypedArray to the framework; every value is already copied into the final
        // fields, so no read may follow this call.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Holds only the horizontal padding. Both paddings are removed so the ratio math works on
        // the content box, and they are added back to the final measured sizes.
        final int padding = this.getPaddingLeft() + this.getPaddingRight();
        final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        // MeasureSpec.getSize ignores the mode, so an AT_MOST or UNSPECIFIED spec is treated as
        // though its size were fully available.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // if this view is inside a view with id == parentId, resize to it
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up through the ancestors and stops at the first one with parentId; if none
            // matches, the available sizes stay as the specs gave them.
            View parent = (View) this.getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    final ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // A positive explicit layout width wins over the measured width;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                        // measured size. Example: lp.width 400, widthRatio 0.5 and padding 20 give
                        // a cap of 180.
                        final double parentWidth = lp.width > 0 ? lp.width * widthRatio - padding
                                : parent.getMeasuredWidth() * widthRatio - padding;
                        final double parentHeight = lp.height > 0 ? lp.height * heightRatio - verticalPadding
                                : parent.getMeasuredHeight() * heightRatio - verticalPadding;
                        // The cap can only shrink the available size; a non-positive result, such
                        // as an ancestor measured at 0, leaves it alone.
                        if (parentHeight > 0) {
                            if (availableHeight > parentHeight) {
                                availableHeight = parentHeight;
                            }
                        }
                        if (parentWidth > 0) {
                            if (availableWidth > parentWidth) {
                                availableWidth = parentWidth;
                            }
                        }
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (matchWidth && matchHeight) {
                final double dwidth = d.getIntrinsicWidth();
                final double dheight = d.getIntrinsicHeight();
                if (dwidth > 0 && dheight > 0) {
                    // Takes the smaller scale factor so the drawable fits both axes. Example: with
                    // 300x200 available and a 100x100 drawable, the factors are 3 and 2, so the
                    // content is 200x200 plus padding.
                    final double ratio = Math.min(Math.abs(availableWidth / dwidth), Math.abs(availableHeight
                            / dheight));
                    // Adding 0.5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    final int measuredWidth = (int) (dwidth * ratio + 0.5) + padding;
                    final int measuredHeight = (int) (dheight * ratio + 0.5) + verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else {
                    // A non-positive intrinsic size, such as the -1 reported by a color drawable,
                    // carries no aspect ratio, so default measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                final double dwidth = d.getIntrinsicWidth();
                if (dwidth > 0) {
                    final double dheight = d.getIntrinsicHeight();
                    // The width spec passes through and the height follows the drawable's ratio.
                    // Example: 300 available and a 200x100 drawable give 150 plus vertical
                    // padding.
                    final int measuredHeight = (int) (availableWidth * dheight / dwidth + 0.5) + verticalPadding;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                final double dheight = d.getIntrinsicHeight();
                if (dheight > 0) {
                    final double dwidth = d.getIntrinsicWidth();
                    // This mirrors the width case: 120 of available height and a 200x100 drawable
                    // give a width of 240 plus horizontal padding.
                    final int measuredWidth = (int) (dwidth * availableHeight / dheight + 0.5) + padding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
