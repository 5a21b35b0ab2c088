/*
 * A round text button drawn on one oval drawable: startWave repaints that oval red and runs an
 * endless shrink-and-grow pulse, and stopWave clears the animation and paints it green again.
 */
package com.taldelor.qihoo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * The floating round record button. While recording it turns red and pulses.
 */
public class WaveButton extends TextView {

	private static final int IDLE_COLOR = 0xFF2E7D32;
	private static final int WAVE_COLOR = 0xFFD32F2F;

	/**
	 * Kept as a field so both methods recolour the very background the view draws.
	 */
	private final ShapeDrawable circle = new ShapeDrawable(new OvalShape());

	public WaveButton(Context context) {
		super(context);
		setText("语音");
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		circle.getPaint().setColor(IDLE_COLOR);
		setBackground(circle);
	}

	public void startWave() {
		circle.getPaint().setColor(WAVE_COLOR);
		// Shrinks to 85% about the centre, the pivot being half the view's own size on each axis.
		ScaleAnimation pulse = new ScaleAnimation(1.0F, 0.85F, 1.0F, 0.85F,
				Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		pulse.setDuration(400);
		// REVERSE with INFINITE repeats: 400 ms in, 400 ms out, an 800 ms cycle until stopWave.
		pulse.setRepeatMode(Animation.REVERSE);
		pulse.setRepeatCount(Animation.INFINITE);
		startAnimation(pulse);
		// A new paint colour alone does not redraw the view.
		invalidate();
	}

	public void stopWave() {
		// Ending the pulse returns the view to full size.
		clearAnimation();
		circle.getPaint().setColor(IDLE_COLOR);
		invalidate();
	}
}
