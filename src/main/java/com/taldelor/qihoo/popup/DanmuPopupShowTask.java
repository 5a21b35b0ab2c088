package com.taldelor.qihoo.popup;

import android.view.Gravity;

/**
 * Shows the danmu overlay at x,y over the anchor, or moves it there when it already shows.
 */
final class DanmuPopupShowTask implements Runnable {
	private final DanmuPopup popup;
	private final int x;
	private final int y;

	DanmuPopupShowTask(DanmuPopup popup, int x, int y) {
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
