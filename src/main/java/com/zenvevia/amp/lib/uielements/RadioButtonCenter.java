package com.zenvevia.amp.lib.uielements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A RadioButton whose button drawable (android:button) is drawn in the middle of the view instead
 * of at its left edge, for icon-only buttons such as the walk/bike/drive direction tools.
 */
public class RadioButtonCenter extends RadioButton {

	private Drawable buttonDrawable;

	public RadioButtonCenter(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.button });
		buttonDrawable = a.getDrawable(0);
		a.recycle();
		// The framework draws nothing at the left; onDraw draws the drawable centred.
		setButtonDrawable(android.R.color.transparent);
		if (buttonDrawable != null) {
			buttonDrawable.setCallback(this);
			buttonDrawable.setState(getDrawableState());
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Called from the super constructor too, before buttonDrawable is read.
		if (buttonDrawable != null) {
			buttonDrawable.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (buttonDrawable != null) {
			int width = buttonDrawable.getIntrinsicWidth();
			int height = buttonDrawable.getIntrinsicHeight();
			int left = (getWidth() - width) / 2;
			int top = (getHeight() - height) / 2;
			buttonDrawable.setBounds(left, top, left + width, top + height);
			buttonDrawable.draw(canvas);
		}
	}
}
