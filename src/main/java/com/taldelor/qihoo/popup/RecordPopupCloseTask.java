package com.taldelor.qihoo.popup;

/**
 * Takes the record button down; it ignores touches from then on.
 */
final class RecordPopupCloseTask implements Runnable {
	private final RecordPopup popup;

	RecordPopupCloseTask(RecordPopup popup) {
		this.popup = popup;
	}

	@Override
	public final void run() {
		popup.closed = true;
		popup.handler.removeCallbacks(popup.startTask);
		RecordPopup.closeWindow(popup);
	}
}
