/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio. The constructor
 * reads the scaling mode, an optional ancestor id and two ratios once. onMeasure then runs three
 * steps. It takes the space offered by the measure specs minus padding. It may shrink that space
 * to a fraction of a named ancestor's size. It then derives one or both dimensions from the
 * drawable's width-to-height ratio and passes them to ImageView as EXACTLY specs.
 */
package com.mivorio.dev781143.app1043837;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Values come from the layout attributes, falling back to the style given by defStyle.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectScale is a bit mask: 0x1 scales by width and 0x2 by height. A value of 3 sets
		// both, and the default 0 disables both.
		scaleByWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 0x1) == 0x1;
		scaleByHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 0x2) == 0x2;
		// The default NO_ID turns off the ancestor lookup in onMeasure.
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1.0, and onMeasure skips the ancestor lookup while both stay at
		// 1.0, even if parentId is set.
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Account for padding
		int padding = getPaddingLeft() + getPaddingRight();
		int paddingTopBottom = getPaddingTop() + getPaddingBottom();

		// These are the content sizes left after padding, before any ancestor limit is applied.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTopBottom;

		if (parentId != View.NO_ID)
		{
			if (widthRatio != 1.0 || heightRatio != 1.0)
			{
				View genericParent = null;
				ViewParent parent = getParent();

				// Walk up the view hierarchy until the parent with the given id is found
				while (parent instanceof View && (genericParent = (View)parent) != null)
				{
					if (genericParent.getId() == parentId)
					{
						ViewGroup.LayoutParams layoutParams = genericParent.getLayoutParams();

						if (layoutParams != null)
						{
							// A positive fixed layout width is used directly. MATCH_PARENT and
							// WRAP_CONTENT are negative constants, so they fall back to the
							// measured width, which is 0 if the ancestor has not been measured
							// yet.
							double parentWidth = layoutParams.width > 0 ?
													layoutParams.width :
													genericParent.getMeasuredWidth();

							// Example: an ancestor width of 400, a widthRatio of 0.5 and 20 of
							// horizontal padding give 400 * 0.5 - 20 = 180.
							double parentMaxWidth = (parentWidth * widthRatio) - padding;

							double parentHeight = layoutParams.height > 0 ?
												layoutParams.height :
												genericParent.getMeasuredHeight();

							double parentMaxHeight = (parentHeight * heightRatio) - paddingTopBottom;

							// Use the smaller of the available size and the size derived from the parent
							if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) maxWidth = parentMaxWidth;
							if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) maxHeight = parentMaxHeight;
						}

						break;
					}

					parent = genericParent.getParent();
				}
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null)
		{
			// Example: a 200x100 drawable in a 300x300 box gives widthScale 1.5 and heightScale 3,
			// so min 1.5 yields 300x150 plus padding.
			if (scaleByWidth && scaleByHeight)
			{
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableWidth > 0 && drawableHeight > 0)
				{
					double widthScale = Math.abs(maxWidth / drawableWidth);
					double heightScale = Math.abs(maxHeight / drawableHeight);
					double scale = Math.min(widthScale, heightScale);

					widthSize = (int)(drawableWidth * scale + 0.5) + padding;
					heightSize = (int)(drawableHeight * scale + 0.5) + paddingTopBottom;

					widthMode = heightMode = MeasureSpec.EXACTLY;

					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));

					// The return keeps the call at the end of the method from measuring a second
					// time.
					return;
				}
			}
			else if (scaleByWidth)
			{
				double drawableWidth = drawable.getIntrinsicWidth();

				if (drawableWidth > 0)
				{
					// Example: a 200x100 drawable with maxWidth 300 gives 0.5 + 100 * 300 / 200,
					// which truncates to 150, plus vertical padding. The width spec stays as
					// given.
					heightSize = (int)(0.5 + (drawable.getIntrinsicHeight() * maxWidth) / drawableWidth) + paddingTopBottom;

					heightMode = MeasureSpec.EXACTLY;
				}
			}
			else if (scaleByHeight)
			{
				double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableHeight > 0)
				{
					// This mirrors the width case: width follows maxHeight in the drawable's
					// ratio, and the height spec is left unchanged.
					widthSize = (int)(0.5 + (drawable.getIntrinsicWidth() * maxHeight) / drawableHeight) + padding;

					widthMode = MeasureSpec.EXACTLY;
				}
			}
		}

		super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), MeasureSpec.makeMeasureSpec(heightSize, heightMode));
	}

	/**
	 * All five fields are set once in the constructor and read by every onMeasure call.
	 */
	private final boolean scaleByWidth;
	private final boolean scaleByHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
}
