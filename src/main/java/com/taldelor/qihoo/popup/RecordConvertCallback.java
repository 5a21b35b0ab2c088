package com.taldelor.qihoo.popup;

import com.taldelor.api360.model.ChatTarget;
import com.taldelor.api360.model.MediaMessage;
import com.taldelor.qihoo.audio.ChatRoomManager;
import com.taldelor.qihoo.audio.RecordListener;

/**
 * Conversion result of a recording ended by releasing the button. Reports arrive on the
 * converting thread and go on to the main thread.
 */
final class RecordConvertCallback implements RecordListener {
	final RecordTouchListener listener;
	private final ChatTarget target;
	private final ChatRoomManager chatRoomManager;

	RecordConvertCallback(RecordTouchListener listener, ChatTarget target, ChatRoomManager chatRoomManager) {
		this.listener = listener;
		this.target = target;
		this.chatRoomManager = chatRoomManager;
	}

	@Override
	public void onStopped() {
	}

	@Override
	public void onRecorded(MediaMessage mediaMessage) {
		listener.popup.handler.post(new RecordDoneTask(this, target, chatRoomManager, mediaMessage));
	}

	@Override
	public void onTooShort() {
		listener.popup.handler.post(new TooShortTask(listener.popup));
	}
}
