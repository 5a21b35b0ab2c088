package com.taldelor.qihoo.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewUtils {

	/** An id unique in this process, for RelativeLayout rules. */
	public static int generateViewId() {
		return View.generateViewId();
	}

	/** A nine-patch background also sets the view's padding from its padding lines. */
	public static void setBubbleBackground(Context context, View view, Drawable background) {
		view.setBackground(background);
	}
}
