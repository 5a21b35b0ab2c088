/*
 * Runs once a recording ended by lifting the finger has been converted, reaching the RecordPopup
 * through RecordConvertCallback and RecordTouchListener. Unlike ConvertDoneTask, it leaves the
 * popup's recording flag alone, because the touch listener already cleared it on release.
 */
package com.taldelor.qihoo.popup;

import android.widget.Toast;

import com.taldelor.api360.model.ChatTarget;
import com.taldelor.api360.model.MediaMessage;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.qihoo.audio.ChatRoomManager;
import com.taldelor.qihoo.model.RoomType;

/**
 * Runs after the touch-release recording is converted. It replaces any toast, stops the wave and
 * sends the message.
 */
final class RecordDoneTask implements Runnable {
	private RecordConvertCallback parent;
	private final ChatTarget target;
	private final MediaMessage msg;
	private final ChatRoomManager chatRoomManager;
	
	RecordDoneTask(RecordConvertCallback parent, ChatTarget target, ChatRoomManager chatRoomManager, MediaMessage msg){
		this.parent = parent;
		this.target = target;
		this.chatRoomManager = chatRoomManager;
		this.msg = msg;
	}
	@Override
	public final void run() {
		if (parent.listener.popup.toast != null) {
			parent.listener.popup.toast.cancel();
		}
		parent.listener.popup.waveButton.stopWave();
		parent.listener.popup.toast = Toast.makeText(parent.listener.popup.activity, "结束录音", Toast.LENGTH_SHORT);
		parent.listener.popup.toast.show();

		// A user target is sent to but added to no message list.
		if (target instanceof UserTarget){
			chatRoomManager.sendMessage(msg);
		}
		// The world or room list is chosen from popup.room, which the touch listener set to the
		// current or world room before submitting. The room send uses the popup's manager rather
		// than the one passed in.
		if (target instanceof Room){
			if (parent.listener.popup.room.getType() == RoomType.WORLD){
				parent.listener.popup.chatRoomManager.getWorldMessages().add(parent.listener.popup.chatRoomManager.sendMessage(msg));
			} else {
				parent.listener.popup.chatRoomManager.getRoomMessages().add(parent.listener.popup.chatRoomManager.sendMessage(msg));
			}
		}
	}
}
