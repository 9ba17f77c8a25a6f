package com.mivorio.dev27966.app206338;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. The limit can be capped by a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit set: bit 1 adjusts height and bit 2 adjusts width, so a
		// value of 3 adjusts both. It defaults to 0, which adjusts neither.
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, NO_ID);
		// Both ratios default to 1.0.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
	}
	
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	   // get mode and size from the measure specs
	   int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	   int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	   int specMaxWidth = MeasureSpec.getSize(widthMeasureSpec);
	   int specMaxHeight = MeasureSpec.getSize(heightMeasureSpec);
	   
	   // calculate maximum size taking into account padding but ignoring margins
	   int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
	   int paddingHeight =  this.getPaddingTop() + this.getPaddingBottom();
	   double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
	   double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
	  
	   // if a specific parent has been specified, try to get its dimensions
	   if (parentId != NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
		   View parentView = (View)this.getParent();
		   while (parentView != null) {
			   if (parentView.getId() == parentId) {
				   // get params, maybe provided by parent
				   ViewGroup.LayoutParams parentParams = parentView.getLayoutParams();
				   if (parentParams != null) {
					   // calculate maximum width (if needed)
					   double tempMaxWidth = 0;
					   // A fixed layout size is used first. MATCH_PARENT and WRAP_CONTENT are
					   // negative, so those fall back to the ancestor's current measured size.
					   // Example: width 400, ratio 0.5, padding 20 gives a cap of 180.
					   if (parentParams.width > 0) {
						   tempMaxWidth = parentParams.width * widthRatio - paddingWidth;
					   }
					   else {
						   tempMaxWidth = parentView.getMeasuredWidth() * widthRatio - paddingWidth;
					   }
					   // if we found a width and it's smaller than any other maximum width we may have, use it
					   if (tempMaxWidth > 0 && maxWidth > tempMaxWidth) {
						   maxWidth = tempMaxWidth;
					   }
					   
					   // calculate maximum height (if needed)
					   double tempMaxHeight = 0;
					   if (parentParams.height > 0) {
						   tempMaxHeight = parentParams.height * heightRatio - paddingHeight;
					   }
					   else {
						   tempMaxHeight = parentView.getMeasuredHeight() * heightRatio - paddingHeight;
					   }
					   // if we found a height and it's smaller than any other maximum height we may have, use it
					   if (tempMaxHeight > 0 && maxHeight > tempMaxHeight) {
						   maxHeight = tempMaxHeight;
					   }
				   }
				   // no point looking any further
				   break;
			   }
			   // get the next parent to check
			   parentView = (View)parentView.getParent();
		   }
	   }
	  
	   Drawable d = getDrawable();
	  
	   // ensure we have a valid drawable with a sensible size
	   if (d != null) {
		   if (adjustHeight && adjustWidth) {
			   double drawableWidth = d.getIntrinsicWidth();
			   double drawableHeight = d.getIntrinsicHeight();

			   if (drawableWidth > 0 && drawableHeight > 0 && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
				   // get the scaling factor that provide the smallest scaled dimension; an axis whose
				   // mode is UNSPECIFIED, as the height in a vertical list, sets no limit
				   double scale = Math.min(widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxWidth / drawableWidth),
						   heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(maxHeight / drawableHeight));

				   // add back the padding
				   int newWidth = (int)(drawableWidth * scale + 0.5) + paddingWidth;
				   int newHeight = (int)(drawableHeight * scale + 0.5) + paddingHeight;

				   // EXACTLY forces the computed size whatever the incoming modes were.
				   super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
			   }
			   else {
				   // Drawables without an intrinsic size, such as colours reporting -1, keep the
				   // normal ImageView measuring, as does a view with no limit on either axis.
				   super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			   }
		   }
		   else if (adjustHeight) {
			   double drawableWidth = d.getIntrinsicWidth();
			   if (drawableWidth > 0) {
				   double drawableHeight = d.getIntrinsicHeight();
				   // add back the padding
				   int newHeight = (int)(((maxWidth * drawableHeight) / drawableWidth) + 0.5) + paddingHeight;
				   super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
			   }
			   else {
				   super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			   }
		   }
		   else if (adjustWidth) {
			   double drawableHeight = d.getIntrinsicHeight();
			   if (drawableHeight > 0) {
				   double drawableWidth = d.getIntrinsicWidth();
				   // add back the padding
				   int newWidth = (int)(((maxHeight * drawableWidth) / drawableHeight) + 0.5) + paddingWidth;
				   super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			   }
			   else {
				   super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			   }
		   }
		   else {
			   super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		   }
	   }
	   else {
		   super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	   }
   }
}
