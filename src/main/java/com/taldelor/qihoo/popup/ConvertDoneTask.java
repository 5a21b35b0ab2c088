/*
 * Runs once a recording stopped through RecordStopTask has been converted. It reaches the
 * RecordPopup back through StopConvertCallback, RecordStopTask, RecordingCallback and
 * RecordStartTask, and ends the popup's recording state before sending.
 */
package com.taldelor.qihoo.popup;

import android.widget.Toast;

import com.taldelor.api360.model.ChatTarget;
import com.taldelor.api360.model.MediaMessage;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.qihoo.model.RoomType;

/**
 * Finishes the stop path started by RecordStopTask. It clears recording, replaces the toast and
 * sends the message.
 */
final class ConvertDoneTask implements Runnable {
	private StopConvertCallback parent;
	private final MediaMessage msg;
	private final ChatTarget target;
	
	ConvertDoneTask(StopConvertCallback parentTask, ChatTarget target, MediaMessage msg){
		this.parent = parentTask;
		this.target = target;
		this.msg = msg;
	}
	
	@Override
	public final void run() {
		parent.stopTask.callback.startTask.popup.waveButton.stopWave();
		// While this stays true, RecordTouchListener ignores drags, and a release would stop and
		// submit again.
		parent.stopTask.callback.startTask.popup.recording = false;
		if (parent.stopTask.callback.startTask.popup.toast != null) {
			parent.stopTask.callback.startTask.popup.toast.cancel();
		}
		parent.stopTask.callback.startTask.popup.toast = Toast.makeText(parent.stopTask.callback.startTask.popup.activity, "结束录音", Toast.LENGTH_SHORT);
		parent.stopTask.callback.startTask.popup.toast.show();

		// A user target is only sent. A room target's returned message is also added to the world
		// or room list, chosen from the room that RecordStopTask stored on the popup. A target of
		// any other type sends nothing.
		if (target instanceof UserTarget){
			parent.stopTask.callback.startTask.popup.chatRoomManager.sendMessage(msg);
		}
		if (target instanceof Room){
			if (parent.stopTask.callback.startTask.popup.room.getType() == RoomType.WORLD){
				parent.stopTask.callback.startTask.popup.chatRoomManager.getWorldMessages().add(parent.stopTask.callback.startTask.popup.chatRoomManager.sendMessage(msg));
			} else {
				parent.stopTask.callback.startTask.popup.chatRoomManager.getRoomMessages().add(parent.stopTask.callback.startTask.popup.chatRoomManager.sendMessage(msg));
			}
		}
	}
}
