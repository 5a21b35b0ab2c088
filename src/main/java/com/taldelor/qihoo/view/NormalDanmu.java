/*
 * One danmu item: a horizontal LinearLayout wrapping a single TextView that draws white 14 sp text
 * over a nine-patch bubble loaded through ThemeResources.
 */
package com.taldelor.qihoo.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldelor.qihoo.ThemeResources;

/**
 * One item of the danmu column: white text on the dark danmu bubble.
 */
public class NormalDanmu extends LinearLayout {

	private final TextView textView;

	public NormalDanmu(Context context) {
		super(context);
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// The bubble sits on the text view rather than the layout, so the nine-patch's padding
		// lines pad the text itself.
		textView.setBackground(new ThemeResources().getDrawable(context, "bg_danmu.9.png"));
		addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The only way to reach the text; the layout has no text setter of its own.
	 */
	public TextView getTextView() {
		return textView;
	}
}
