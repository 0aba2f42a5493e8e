/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic proportions. The constructor
 * reads which side drives the other, plus an optional ancestor id and two ratios. onMeasure takes
 * the spec sizes minus padding as the content box and may shrink that box to a fraction of the
 * named ancestor's size. It then derives the other side from the drawable's width-to-height ratio
 * and passes EXACTLY specs to ImageView.onMeasure. With no drawable, no usable intrinsic size or
 * no flag set, ImageView measures as usual.
 */
package com.garlabex.suguajuxnyimbompya;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean widthDriven;
	private final boolean heightDriven;
	/**
	 * Id of an ancestor whose size caps the content box; View.NO_ID turns the cap off.
	 */
	private final int relativeToId;
	/**
	 * Fraction of the ancestor's width allowed, padding included: an ancestor 1000 px wide with
	 * ratio 0.5 and 20 px of horizontal padding caps the content width at 480.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		// The returned TypedArray must be released with recycle once its values are copied into
		// the final fields.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// dominantMeasurement is a flag set: 1 drives the height from the width, 2 the width from the height
		widthDriven = (a.getInt(R.styleable.AspectRatioImageView_dominantMeasurement, 0) & 0x0001) == 0x0001;
		heightDriven = (a.getInt(R.styleable.AspectRatioImageView_dominantMeasurement, 0) & 0x0002) == 0x0002;
		// Both ratios default to 1, which turns the ancestor cap off.
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		a.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Sizes are read whatever the spec mode, so an AT_MOST or UNSPECIFIED size is treated as
		// the space on offer.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int horizPadding = this.getPaddingLeft() + this.getPaddingRight();
		int vertPadding = this.getPaddingTop() + this.getPaddingBottom();

		// The content box goes negative when padding exceeds the spec size.
		double parentWidthSize = widthSize - horizPadding;
		double parentHeightSize = heightSize - vertPadding;

		if (relativeToId != View.NO_ID && (this.widthRatio != 1d || this.heightRatio != 1d)) {
			// The root's parent is not a View: the climb ends there.
			View ancestorView = getParent() instanceof View ? (View) getParent() : null;
			// Climbs one parent at a time and stops at the first view with the id; if none
			// matches, the box stays uncapped.
			while (ancestorView != null) {
				if (ancestorView.getId() == relativeToId) {
					ViewGroup.LayoutParams ancestorLayoutParams = ancestorView.getLayoutParams();
					if (ancestorLayoutParams != null) {
						// A fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are negative, so
						// the ancestor's last measured size is used, which may come from an
						// earlier layout pass.
						double widthDimension = ancestorLayoutParams.width > 0 ? ancestorLayoutParams.width : ancestorView.getMeasuredWidth();
						double heightDimension = ancestorLayoutParams.height > 0 ? ancestorLayoutParams.height : ancestorView.getMeasuredHeight();
						double cappedWidth = (widthDimension * widthRatio) - horizPadding;
						double cappedHeight = (heightDimension * heightRatio) - vertPadding;
						// The cap can only shrink the box, and a cap of zero or less is ignored.
						if (cappedWidth > 0d && parentWidthSize > cappedWidth) {
							parentWidthSize = cappedWidth;
						}
						if (cappedHeight > 0d && parentHeightSize > cappedHeight) {
							parentHeightSize = cappedHeight;
						}
					}
					break;
				} else {
					ancestorView = ancestorView.getParent() instanceof View ? (View) ancestorView.getParent() : null;
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {

			// Both flags fit the drawable inside the box with one scale: 200x100 in 300x300 gives
			// factors 1.5 and 3, so 1.5 wins and the result is 300x150 plus padding.
			if (widthDriven && heightDriven) {

				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0d && intrinsicHeight > 0d) {
					double widthFactor = Math.abs(parentWidthSize / intrinsicWidth);
					double heightFactor = Math.abs(parentHeightSize / intrinsicHeight);
					double factor = Math.min(widthFactor, heightFactor);
					// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
					widthSize = ((int) (intrinsicWidth * factor + 0.5d)) + horizPadding;
					heightSize = ((int) (intrinsicHeight * factor + 0.5d)) + vertPadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
					);
				} else {
					// A drawable with no intrinsic size reports -1, so the incoming specs pass
					// through.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (widthDriven) {

				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0d) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// Example: a 200x100 drawable with 300 px of width gets a height of 150 plus
					// vertical padding. The width spec keeps its mode and takes the capped width.
					heightSize = ((int) (intrinsicHeight * parentWidthSize / intrinsicWidth + 0.5d)) + vertPadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) parentWidthSize + horizPadding, MeasureSpec.getMode(widthMeasureSpec)),
							MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (heightDriven) {

				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0d) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// The height spec keeps its mode and takes the capped height.
					widthSize = ((int) (intrinsicWidth * parentHeightSize / intrinsicHeight + 0.5d)) + horizPadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) parentHeightSize + vertPadding, MeasureSpec.getMode(heightMeasureSpec))
					);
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
