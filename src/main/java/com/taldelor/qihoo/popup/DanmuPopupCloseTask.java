package com.taldelor.qihoo.popup;

/**
 * Takes the danmu overlay down, with the items still showing.
 */
final class DanmuPopupCloseTask implements Runnable {
	private final DanmuPopup popup;

	DanmuPopupCloseTask(DanmuPopup popup) {
		this.popup = popup;
	}

	@Override
	public final void run() {
		DanmuPopup.closeWindow(popup);
	}
}
