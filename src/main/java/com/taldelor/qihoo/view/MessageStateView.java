package com.taldelor.qihoo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.TextView;

import com.taldelor.api360.utils.DensityUtils;

/**
 * The mark beside an own message whose sending failed: a white "!" on a red dot.
 */
public class MessageStateView extends TextView {

	public MessageStateView(Context context) {
		super(context);
		setText("!");
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		ShapeDrawable dot = new ShapeDrawable(new OvalShape());
		dot.getPaint().setColor(Color.RED);
		setBackground(dot);
		setMinWidth(DensityUtils.dp(18));
		setMinHeight(DensityUtils.dp(18));
	}
}
