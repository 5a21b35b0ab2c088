package com.taldelor.qihoo.popup;

import com.taldelor.api360.model.ChatTarget;
import com.taldelor.api360.model.MediaMessage;
import com.taldelor.qihoo.audio.RecordListener;

/**
 * Conversion result of a recording the recorder ended itself (RecordStopTask). Reports arrive on
 * the converting thread and go on to the main thread.
 */
final class StopConvertCallback implements RecordListener {
	final RecordStopTask stopTask;
	private final ChatTarget target;

	StopConvertCallback(RecordStopTask stopTask, ChatTarget target) {
		this.stopTask = stopTask;
		this.target = target;
	}

	@Override
	public void onStopped() {
	}

	@Override
	public void onRecorded(MediaMessage mediaMessage) {
		stopTask.callback.startTask.popup.handler.post(new ConvertDoneTask(this, target, mediaMessage));
	}

	@Override
	public void onTooShort() {
		RecordPopup popup = stopTask.callback.startTask.popup;
		popup.handler.post(new TooShortTask(popup));
	}
}
