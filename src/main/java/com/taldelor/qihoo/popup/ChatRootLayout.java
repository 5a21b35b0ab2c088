package com.taldelor.qihoo.popup;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * The chat window's full-screen root. A tap that no child takes, beside the chat content, closes
 * the window the way its close button does.
 */
final class ChatRootLayout extends RelativeLayout {
	private final ChatRoomPopup popup;

	ChatRootLayout(ChatRoomPopup popup, Context context) {
		super(context);
		this.popup = popup;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			popup.dismiss();
		}
		return true;
	}
}
