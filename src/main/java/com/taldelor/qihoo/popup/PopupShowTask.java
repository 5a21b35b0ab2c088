/*
 * Places the ChatRoomPopup at (x, y) with top-left gravity, or moves it if already showing while
 * keeping its size (-1); show failures are printed, not thrown.
 */
package com.taldelor.qihoo.popup;

import android.view.Gravity;

final class PopupShowTask implements Runnable {
	private ChatRoomPopup popup;
	private final int x;
	private final int y;
	
	PopupShowTask(ChatRoomPopup popup, int x, int y){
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
				popup.showAtLocation(popup.anchorView, Gravity.LEFT|Gravity.TOP, x, y);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}
}
