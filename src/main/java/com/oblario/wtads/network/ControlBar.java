/*
 * Dark bar, laid out as a RelativeLayout, that docks at the bottom of a RelativeLayout parent and
 * draws a lighter one-pixel line along its top edge. attachTo adds it to a parent with padding on
 * every side, and addAligned places children by a RelativeLayout rule.
 */
package com.oblario.wtads.network;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ControlBar extends RelativeLayout{
	
	private Paint          borderPaint;               // Interface adornments
	private int            backgroundColor;
	public final int       padding;
	private Rect           bounds;

	public ControlBar(Context context) {
		super(context);
		
		backgroundColor = Color.argb(0xFF, 0x23, 0x23, 0x23);
		padding         = 20;
		bounds          = new Rect();
		borderPaint     = new Paint();
		
		setBackgroundColor(backgroundColor);
	}
	
	public void attachTo(ViewGroup parent) {
		LayoutParams params;
		
		params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		setPadding(padding, padding, padding, padding);
		
		if ( parent instanceof RelativeLayout ) {
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		}
		
		parent.addView(this, params);
	}
	
	public void addAligned(View child, int gravity) {
		
		LayoutParams params;
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// gravity is a RelativeLayout rule such as ALIGN_PARENT_RIGHT, not a Gravity constant.
		params.addRule(gravity);
		addView(child, params);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.argb(0xFF, 0x41, 0x41, 0x41));
		borderPaint.setStrokeWidth(1.0f);
		
		getLocalVisibleRect(bounds);
		
		// Dropping the right edge by one keeps the stroke inside the view, and setting bottom to
		// top flattens the rectangle into the top border line.
		bounds.right -= 1;
		bounds.bottom = bounds.top;
		
		canvas.drawRect(bounds, borderPaint);
	}

}
