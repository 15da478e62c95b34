/*
 * Shows the current colour as hex text and lets the user replace it from eight presets. onCreate
 * inflates the layout, sends every preset and both buttons to the one onClick, and prints the
 * starting colour. A preset click copies its background colour into mColor. OK hands mColor to the
 * listener once, then closes.
 */
package com.mivario.calendarwidget2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Colour picker with eight preset buttons, each showing its colour as its background. OK hands the
 * chosen colour, at first the one passed in, to the listener; Cancel closes without a call.
 */
public class ColorPickerDialog2 extends Dialog implements View.OnClickListener {
	/**
	 * Called once per OK press with the colour held at that moment, alpha byte included.
	 */
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] PRESET_IDS = {
		R.id.btn_color1, R.id.btn_color2, R.id.btn_color3, R.id.btn_color4,
		R.id.btn_color5, R.id.btn_color6, R.id.btn_color7, R.id.btn_color8
	};

	private final OnColorChangedListener mListener;
	private int mColor;
	/**
	 * Found in onCreate; showColor reads it, so showColor must not run before the content view is
	 * set.
	 */
	private TextView rgbText;

	public ColorPickerDialog2(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker);
		rgbText = (TextView)findViewById(R.id.rgb_text);
		for (int id : PRESET_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		showColor();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button1) {
			mListener.colorChanged(mColor);
			dismiss();
		} else if (v.getId() == R.id.button2) {
			dismiss();
		} else {
			// Each preset's background must be a ColorDrawable, or this cast fails; its full ARGB
			// value becomes the pending colour.
			mColor = ((ColorDrawable)v.getBackground()).getColor();
			showColor();
		}
	}

	private void showColor() {
		// Masking drops the alpha byte so the text is always six hex digits: 0xff0000ff prints as
		// #0000FF and 0xff123456 as #123456.
		rgbText.setText(String.format("#%06X", mColor & 0xFFFFFF));
	}
}
