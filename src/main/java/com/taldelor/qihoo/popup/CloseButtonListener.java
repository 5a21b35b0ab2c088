package com.taldelor.qihoo.popup;

import android.view.View;

/**
 * The close button dismisses the chat window without close(), so the record button and the
 * danmu overlay come back (ChatRoomPopup.onDismiss).
 */
final class CloseButtonListener implements View.OnClickListener {
	private final ChatRoomPopup popup;

	CloseButtonListener(ChatRoomPopup popup) {
		this.popup = popup;
	}

	@Override
	public final void onClick(View v) {
		popup.dismiss();
	}
}
