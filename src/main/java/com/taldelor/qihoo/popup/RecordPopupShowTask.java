package com.taldelor.qihoo.popup;

import android.view.Gravity;

/**
 * Moves the record button when it already shows, else shows it at x,y over the anchor.
 */
final class RecordPopupShowTask implements Runnable {
	private final RecordPopup popup;
	private final int x;
	private final int y;

	RecordPopupShowTask(RecordPopup popup, int x, int y) {
		this.popup = popup;
		this.x = x;
		this.y = y;
	}

	@Override
	public final void run() {
		if (popup.isShowing()) {
			popup.update(x, y, -1, -1);
		} else {
			try {
				popup.showAtLocation(popup.anchorView, Gravity.LEFT | Gravity.TOP, x, y);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}
}
