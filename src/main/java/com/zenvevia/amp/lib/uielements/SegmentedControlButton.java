package com.zenvevia.amp.lib.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.zenvevia.amp.lib.R;

/**
 * One segment of a segmented control: a RadioButton in a RadioGroup shown as a flat button with
 * centred text, whose background and text colour follow the checked state.
 */
public class SegmentedControlButton extends RadioButton {

	public SegmentedControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButtonDrawable(android.R.color.transparent);
		setBackgroundResource(R.drawable.segmented_control_button);
		setTextColor(getResources().getColorStateList(R.color.segmented_control_text));
		setGravity(Gravity.CENTER);
	}
}
