/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, with the style attributes
 * choosing whether width, height or both follow the image. The constructor reads every setting
 * once into final fields, and onMeasure uses them on each measure pass. onMeasure first takes the
 * space the parent offers minus padding. It may cap that space by a scaled size of a chosen
 * ancestor, then turns the image ratio into exact measure specs for ImageView.onMeasure.
 */
package com.JalraTec.SongsApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidth;
private final boolean adjustHeight;
private final int referenceViewId;
private final double widthRatio;
private final double heightRatio;
   
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // The attributes are read once here and the TypedArray is recycled right after, so later
        // changes to the XML style have no effect on an existing view.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit set: bit 1 adjusts width and bit 2 adjusts height, so a value of 3
        // adjusts both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means there is no reference view, which turns off the cap below.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the padding of the border ...
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	
        int horizontalPaddingOffset = getPaddingLeft()+getPaddingRight();
        int verticalPaddingOffset = getPaddingTop()+getPaddingBottom();
       
        // Padding is taken off so the ratio math works on content size only; it is added back when
        // the exact specs are built.
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddingOffset;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddingOffset;
        
        // The ancestor cap is skipped when both ratios are 1, even if a reference view is named.
        if (referenceViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
	        // Walks up the parent chain and stops at the first ancestor whose id matches.
	        View v = (View) getParent();
	        while (v != null) {
	        	if (v.getId() == referenceViewId) {
	        		ViewGroup.LayoutParams refViewLayoutParams = v.getLayoutParams();
	        		if (refViewLayoutParams != null) {
	        			// MATCH_PARENT and WRAP_CONTENT are negative constants, so only a fixed
	        			// layout size is used; otherwise the ancestor's last measured size is
	        			// used.
	        			double refWidth = (refViewLayoutParams.width > 0) ? refViewLayoutParams.width : v.getMeasuredWidth(); 
	        			double refHeight = (refViewLayoutParams.height > 0) ? refViewLayoutParams.height : v.getMeasuredHeight();
	        			refWidth = (refWidth*widthRatio) - horizontalPaddingOffset;
	        			refHeight = (refHeight*heightRatio) - verticalPaddingOffset;
	        			// The cap only shrinks, never grows. Example: the reference is 400 wide,
	        			// widthRatio is 0.5 and padding is 20, giving 180; an offered content
	        			// width of 300 becomes 180.
	        			if (refWidth > 0 && width > refWidth)
	        				width = refWidth;
	        			if (refHeight > 0 && height > refHeight)
	        				height = refHeight;
	        		}
	        		// The search ends at the matching ancestor even when it has no layout params,
	        		// leaving the size uncapped.
	        		break;
	        	}
	        	v = (View) v.getParent();
	        }
        }
        
        double desiredWidth;
        double desiredHeight;

        Drawable drawable = getDrawable();
        if (drawable != null) {
        	if (adjustWidth && adjustHeight) {

	            desiredWidth = (double)drawable.getIntrinsicWidth();
	            desiredHeight = (double)drawable.getIntrinsicHeight();
	
	            // Drawables without an intrinsic size report -1, which sends them to the plain
	            // measure below.
	            if (desiredWidth > 0 && desiredHeight > 0) {
					double sWidth = width/desiredWidth;
					double sHeight = height/desiredHeight;
					// The smaller scale makes the image fit both ways. Example: 300x600 space and
					// a 100x50 image give scales 3 and 12, so s is 3 and the view is 300x150 plus
					// padding. abs keeps s positive when padding is larger than the offered size.
					double s = Math.min(Math.abs(sWidth), Math.abs(sHeight));
					
	                // Adding 0.5 before the int cast rounds to the nearest pixel.
	                super.onMeasure(
	                		MeasureSpec.makeMeasureSpec((int) (desiredWidth*s+0.5) + horizontalPaddingOffset, MeasureSpec.EXACTLY),
	                		MeasureSpec.makeMeasureSpec((int) (desiredHeight*s+0.5) + verticalPaddingOffset, MeasureSpec.EXACTLY));
	                
	            } else {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
        	} else {
        		// Maintain width and adjust height proportionally ...
        		if (adjustWidth) {
		            desiredWidth = (double)drawable.getIntrinsicWidth();
		            desiredHeight = (double)drawable.getIntrinsicHeight();
		            
		            // Only width is kept. Example: a content width of 300 and a 200x100 image give
		            // a height of 150 plus vertical padding. The original width spec is passed
		            // through, while the height comes from the capped width.
		            if (desiredWidth > 0) {
	                	super.onMeasure(
	               			widthMeasureSpec,
	               			MeasureSpec.makeMeasureSpec((int) (0.5+(width*desiredHeight/desiredWidth)) + verticalPaddingOffset, MeasureSpec.EXACTLY));

		            } else {
		                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		            }
        			
        		} else if (adjustHeight) {
        			// Maintain height and adjust width proportionally ...
		            desiredWidth = (double)drawable.getIntrinsicWidth();
		            desiredHeight = (double)drawable.getIntrinsicHeight();
		            
		            // The mirror case: height stays and width becomes height times the image
		            // ratio.
		            if (desiredHeight > 0) {
	                	super.onMeasure(
	                		MeasureSpec.makeMeasureSpec((int) (0.5+(height*desiredWidth/desiredHeight)) + horizontalPaddingOffset, MeasureSpec.EXACTLY),
	                		heightMeasureSpec);
	                
	                } else {
	                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                }
        		
        		} else {
        			// Use whatever space is available ...
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	}
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
