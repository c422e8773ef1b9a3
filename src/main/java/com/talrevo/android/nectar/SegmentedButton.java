/*
 * Draws a radio button as a segment: it paints its own background with one of two vertical
 * GradientDrawables, chosen by checked state, and then draws its label with a bold 12dp paint
 * instead of the superclass rendering. init runs from every constructor; it reads screen density,
 * copies the label once and lets the gradientNormal and gradientChecked attributes replace the
 * default gradients. onMeasure computes the text bounds and ascent that onDraw reads, so drawing
 * relies on a measure pass having run first.
 */
package com.talrevo.android.nectar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RadioButton;

public class SegmentedButton extends RadioButton {
	private String mText;
	private int mAscent;
	private int mDiscent;
	private float mScale;
	private Paint mTextPaint;
	/**
	 * Filled by getTextBounds in onMeasure and read by onDraw to center the label.
	 */
	private Rect mBounds = new Rect();

	// default values
	private GradientDrawable mGradient = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xffdcdcdc, 0xff111111});
	private GradientDrawable mGradientChecked = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xffa5a5a5, 0xff000000});

	public SegmentedButton (Context context) {
		super(context);
		init(context, null, 0);
	}

	public SegmentedButton (Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public SegmentedButton (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * The label is copied into mText here once; onDraw paints that copy, not whatever text the
	 * view holds later.
	 */
	protected void init(Context context, AttributeSet attrs, int defStyle) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mScale = metrics.density;
		mText = getText().toString();

		mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(12 * mScale);  // font-size = 12dp
        mTextPaint.setColor(0xff7a276f);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // Padding is given in raw pixels, not scaled by density.
        setPadding(3, 3, 3, 3);

        // get custom attributes
    	final TypedArray config = context.obtainStyledAttributes(attrs, R.styleable.SegmentedButton, defStyle, 0);
    	// getIndexCount counts only attributes actually set, so with no attributes the loop below
    	// does nothing and the default gradients stay.
    	final int indexCount = config.getIndexCount();

    	Log.i("SegmentedButton", "number of styled attributes: " + indexCount);

    	for (int i=0; i < indexCount; i++) {
    		int attr = config.getIndex(i);
    		// Only the two gradients are read; any drawable there must be a GradientDrawable or
    		// the cast throws.
    		switch (attr) {
    			case R.styleable.SegmentedButton_gradientNormal:
    				mGradient = (GradientDrawable) config.getDrawable(attr);
    				break;
    			case R.styleable.SegmentedButton_gradientChecked:
    				mGradientChecked = (GradientDrawable) config.getDrawable(attr);
    				break;
    		}
    	}
    	config.recycle();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// After the background, the text goes at x = half the width minus half the text bounds and
		// baseline y = 10 * scale - ascent; ascent is negative, so scale 2 and ascent -22 give y =
		// 42.
		GradientDrawable grad;

		if (! isChecked()) {
			grad = mGradient;
			grad.setBounds(0, 0, getWidth(), getHeight());
			grad.draw(canvas);
		}
		else {
			grad = mGradientChecked;
			grad.setBounds(0, 0, getWidth(), getHeight());
			grad.draw(canvas);
		}

		// center text horizontally
		canvas.drawText(mText, getWidth()/2 - mBounds.width()/2, 10 * mScale - mAscent, mTextPaint);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		mTextPaint.getTextBounds(mText, 0, mText.length(), mBounds);
        mAscent = (int) mTextPaint.ascent();
        mDiscent = (int) mTextPaint.descent();

        // Preferred width is the text advance plus left and right padding; preferred height is
        // descent minus ascent plus padding, so descent 6 and ascent -22 with 3px padding give 34.
        int width = getMeasurement(widthMeasureSpec, (int)mTextPaint.measureText(mText) + getPaddingLeft() + getPaddingRight());
        int height = getMeasurement(heightMeasureSpec, (int)mTextPaint.descent() - mAscent + getPaddingTop() + getPaddingBottom());

        setMeasuredDimension(width, height);
	}

	/**
	 * Resolves one dimension: EXACTLY returns the spec size, AT_MOST caps the preferred size at it
	 * (preferred 80, spec 60 gives 60), and any other mode returns the preferred size.
	 */
	private int getMeasurement(int measureSpec, int preferred){
		int specSize = MeasureSpec.getSize(measureSpec);
		int measurement = 0;

		switch(MeasureSpec.getMode(measureSpec)) {
			case MeasureSpec.EXACTLY:
				//This means the width of this view has been given.
				measurement = specSize;
				break;
			case MeasureSpec.AT_MOST:
				//Take the minimum of the preferred size and what we were told to be.
				measurement = Math.min(preferred, specSize);
				break;
			default:
				measurement = preferred;
				break;
		}
		return measurement;
	}
}
