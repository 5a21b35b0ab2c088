/*
 * Ends a recording and submits it for conversion; StopConvertCallback carries the chosen target
 * onward.
 */
package com.taldelor.qihoo.popup;

import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.model.ChatTarget;
import com.taldelor.api360.model.MediaMessage;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.qihoo.audio.Recorder;
import com.taldelor.qihoo.layout.ChatRoomLayout;
import com.taldelor.qihoo.model.User;

final class RecordStopTask implements Runnable {
	final RecordingCallback callback;
	
	RecordStopTask(RecordingCallback callback){
		this.callback = callback;
	}

	@Override
	public final void run() {
		callback.startTask.popup.waveButton.stopWave();
		Recorder.stopRecording();
		final ChatTarget target;
		// Mode 1 sends to the user held in ChatRoomLayout.chatTarget. Otherwise the current room,
		// or the world room when there is none, is stored on the popup so the send step can pick
		// the world or room list.
		if (ChatRoomLayout.chatMode == 1){
			User u = (User)ChatRoomLayout.chatTarget;
			target = new UserTarget(u.getUserId(), null);
		} else {
			callback.startTask.popup.room = callback.startTask.popup.chatRoomManager.getCurrentRoom();
			if (callback.startTask.popup.room == null) callback.startTask.popup.room = callback.startTask.popup.chatRoomManager.getWorldRoom();
			target = new Room(callback.startTask.popup.room.getRoomId());
		}
        // The message has empty text, the session id and the target, and its sender is built from
        // the user id passed twice.
        MediaMessage msg = new MediaMessage("", AppContext.getSessionId(), target, new UserTarget(callback.startTask.popup.chatRoomManager.getUserId(), callback.startTask.popup.chatRoomManager.getUserId()));
        
        Recorder.submitConvert(callback.startTask.popup.chatRoomManager, msg, callback.startTask.popup.recordFile, new StopConvertCallback(this, target));
	}
}
