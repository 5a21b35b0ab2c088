package com.taldelor.qihoo.popup;

/**
 * Runs once the anchor is laid out: the overlay spans the anchor's width, so the right-aligned
 * column sits at the screen's right edge.
 */
final class DanmuPopupInitTask implements Runnable {
	private final DanmuPopup popup;

	DanmuPopupInitTask(DanmuPopup popup) {
		this.popup = popup;
	}

	@Override
	public final void run() {
		popup.setWidth(popup.anchorView.getWidth());
	}
}
