package com.taldelor.api360.utils;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to pixels at the screen's density.
 */
public class DensityUtils {

	public static int dp(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5F);
	}
}
