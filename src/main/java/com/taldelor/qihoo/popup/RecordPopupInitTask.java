package com.taldelor.qihoo.popup;

import com.taldelor.api360.utils.DensityUtils;

/**
 * Sizes the window to the 70 dp button, so moves through update(x, y, -1, -1) keep that size.
 */
final class RecordPopupInitTask implements Runnable {
	private final RecordPopup popup;

	RecordPopupInitTask(RecordPopup popup) {
		this.popup = popup;
	}

	@Override
	public final void run() {
		popup.setWidth(DensityUtils.dp(70));
		popup.setHeight(DensityUtils.dp(70));
	}
}
