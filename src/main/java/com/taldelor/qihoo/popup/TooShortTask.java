package com.taldelor.qihoo.popup;

import android.widget.Toast;

/**
 * A recording of one second or less is not sent; the user is told so.
 */
final class TooShortTask implements Runnable {
	private final RecordPopup popup;

	TooShortTask(RecordPopup popup) {
		this.popup = popup;
	}

	@Override
	public final void run() {
		popup.waveButton.stopWave();
		popup.recording = false;
		if (popup.toast != null) {
			popup.toast.cancel();
		}
		popup.toast = Toast.makeText(popup.activity, "录音时间太短", Toast.LENGTH_SHORT);
		popup.toast.show();
	}
}
