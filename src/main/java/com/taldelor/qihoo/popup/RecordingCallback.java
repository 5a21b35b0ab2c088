package com.taldelor.qihoo.popup;

import com.taldelor.api360.model.MediaMessage;
import com.taldelor.qihoo.audio.RecordListener;

/**
 * Hears the recorder while the button is held. The time limit or a recorder error ends the
 * recording on the main thread through RecordStopTask; conversion reports to other callbacks.
 */
final class RecordingCallback implements RecordListener {
	final RecordStartTask startTask;

	RecordingCallback(RecordStartTask startTask) {
		this.startTask = startTask;
	}

	@Override
	public void onStopped() {
		startTask.popup.handler.post(new RecordStopTask(this));
	}

	@Override
	public void onRecorded(MediaMessage mediaMessage) {
	}

	@Override
	public void onTooShort() {
	}
}
