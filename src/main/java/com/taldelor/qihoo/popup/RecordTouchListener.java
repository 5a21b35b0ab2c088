/*
 * Turns touches on the record button into three gestures. Holding for 300 ms starts recording
 * through the popup's delayed startTask, dragging beyond 20 px moves the window, and a short tap
 * opens the chat room. Releasing while recording stops the recorder and submits the message with a
 * RecordConvertCallback. The state lives on the RecordPopup so the start and done tasks can read
 * it.
 */
package com.taldelor.qihoo.popup;

import android.view.MotionEvent;
import android.view.View;

import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.model.ChatTarget;
import com.taldelor.api360.model.MediaMessage;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.qihoo.PopupRegistry;
import com.taldelor.qihoo.audio.ChatRoomManager;
import com.taldelor.qihoo.audio.Recorder;
import com.taldelor.qihoo.layout.ChatRoomLayout;
import com.taldelor.qihoo.model.User;

final class RecordTouchListener implements View.OnTouchListener {
	private final ChatRoomManager chatRoomManager;
	RecordPopup popup;
	
	RecordTouchListener(RecordPopup popup, ChatRoomManager chatRoomManager){
		this.popup = popup;
		this.chatRoomManager = chatRoomManager;
	}
	
	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {
		// Once a tap has opened the chat room, every later touch is consumed and ignored.
		if (popup.closed) return true;
		
		final int action = event.getAction();
		
	    if (action == MotionEvent.ACTION_DOWN){
	    	popup.handler.postDelayed(popup.startTask, 300);
	    	popup.moved = false;
	    	popup.recording = false;
	    	popup.downX = RecordPopup.windowX;
	    	popup.downY = RecordPopup.windowY;
	    	// Example: with the window at (100, 400) and the finger at (150, 450), the offset is
	    	// (-50, -50); moving the finger to (300, 450) puts the window at (250, 400).
	    	popup.dragOffsetX = RecordPopup.windowX - event.getRawX();
	    	popup.dragOffsetY = RecordPopup.windowY - event.getRawY();
	    } else if (action == MotionEvent.ACTION_MOVE){//移动
            int[] temp = new int[2]; 
            v.getLocationInWindow(temp);
            // Returning false while recording keeps the button from being dragged.
            if (popup.recording) return false;
            RecordPopup.windowX = (int)(event.getRawX() + popup.dragOffsetX);
            
            RecordPopup.windowY = (int)(event.getRawY() + popup.dragOffsetY);
            popup.moveX = RecordPopup.windowX;
            popup.moveY = RecordPopup.windowY;
            popup.update(RecordPopup.windowX, RecordPopup.windowY, -1, -1);
            
            // Moved means more than 20 px from the press position on either axis; once it is true,
            // the pending start is cancelled.
            popup.moved = (Math.abs(popup.moveX - popup.downX) > 20 || Math.abs(popup.moveY - popup.downY) > 20);
            if (popup.moved){
		    	popup.handler.removeCallbacks(popup.startTask);
            	popup.recording = false;
	    	}
	    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
	    	// ACTION_CANCEL is handled the same as a release.
	    	popup.waveButton.stopWave();
	    	if (popup.recording){
		    	ChatTarget target;
	    		if (ChatRoomLayout.chatMode == 1&& ChatRoomLayout.chatTarget != null && ChatRoomLayout.chatTarget instanceof User){
					User u = (User)ChatRoomLayout.chatTarget;
					target = new UserTarget(u.getUserId(), null);
				} else {
					popup.room = popup.chatRoomManager.getCurrentRoom();
					if (popup.room == null) popup.room = popup.chatRoomManager.getWorldRoom();
					target = new Room(popup.room.getRoomId());
				}
				Recorder.stopRecording();
				MediaMessage msg = new MediaMessage("", AppContext.getSessionId(), target, new UserTarget(popup.chatRoomManager.getUserId(), popup.chatRoomManager.getUserId()));
				
				Recorder.submitConvert(popup.chatRoomManager, msg, popup.recordFile, new RecordConvertCallback(this, target, chatRoomManager));
				popup.handler.removeCallbacks(popup.startTask);
				popup.recording = false;
				popup.moved = false;
				return true;
			} 
	    	
			// A release that neither recorded nor moved counts as a tap.
			if (!popup.moved) {
				PopupRegistry.getInstance().openChatRoom();
				popup.closed = true;
			}
	    	popup.handler.removeCallbacks(popup.startTask);
	    	popup.recording = false;
	    	popup.moved = false;
	    }
	    return true;
	}
}
