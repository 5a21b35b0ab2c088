/*
 * Shows a draggable floating record button, a 70dp WaveButton, whose gestures RecordTouchListener
 * handles. The package-private fields hold state shared by that listener and the record tasks:
 * drag positions, the recording flag, the current file, the toast and the target room. Setup,
 * showing and closing are posted to the anchor. dismiss() does nothing, so only closeWindow()
 * closes the window.
 */
package com.taldelor.qihoo.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.taldelor.api360.utils.DensityUtils;
import com.taldelor.qihoo.ThemeResources;
import com.taldelor.qihoo.audio.ChatRoomManager;
import com.taldelor.qihoo.model.Room;
import com.taldelor.qihoo.view.WaveButton;

import java.io.File;

public class RecordPopup extends PopupWindow implements PopupWindow.OnDismissListener {
	Activity activity;
	View anchorView;
	/**
	 * Static, so the last dragged position is shared by every RecordPopup and reused when a new
	 * one is shown.
	 */
	static int windowX;
	static int windowY;
	ChatRoomManager chatRoomManager;
	
	WaveButton waveButton;
	
	boolean recording = false;
	/**
	 * Bound to the looper of the thread that builds the popup; it delays and cancels startTask.
	 */
	Handler handler = new Handler();
	
	/**
	 * A single instance, so removeCallbacks can cancel the delayed start.
	 */
	RecordStartTask startTask = new RecordStartTask(this);
	
	/**
	 * Window position minus the raw touch point at the press, added back to the touch point on
	 * each move.
	 */
	float dragOffsetX;
	float dragOffsetY;

	boolean closed = false;

	int moveX;
	int moveY;
	int downX;
	int downY;
	boolean moved;
	
	File recordFile;
	
	Toast toast;
	Room room;
	
	public RecordPopup(Activity activity, FrameLayout view, ChatRoomManager chatRoomManager){
		super(activity);
		this.activity = activity;
		this.chatRoomManager = chatRoomManager;
		anchorView = view;
		setOnDismissListener(this);
		new ThemeResources();
		
		LinearLayout recordLayout = new LinearLayout(activity);
		recordLayout.setGravity(Gravity.CENTER);
		recordLayout.setOrientation(LinearLayout.VERTICAL);
		this.setContentView(recordLayout);
		
		waveButton = new WaveButton(activity);
		recordLayout.addView(waveButton, DensityUtils.dp(70), DensityUtils.dp(70));
		this.setContentView(recordLayout);
		waveButton.setOnTouchListener(new RecordTouchListener(this, chatRoomManager));
		
		view.post(new RecordPopupInitTask(this));
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	@Override
	public void dismiss() {
	}
	
	public void show(){
		Rect rect = new Rect();
		anchorView .getWindowVisibleDisplayFrame(rect);
        anchorView.post(new RecordPopupShowTask(this, windowX, windowY));
	}
	
	public Context getContext() {
		return activity;
	}
	
    @Override
    public void onDismiss() {
    }
    
    public void close(){
    	anchorView.post(new RecordPopupCloseTask(this));
    }
    
    // dismiss() is a no-op, so the window is closed through here
    static void closeWindow(RecordPopup popup) {
    	popup.superDismiss();
    }
    
    private void superDismiss() {
    	super.dismiss();
    }
}
