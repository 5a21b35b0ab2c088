package com.taldelor.qihoo.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.taldelor.qihoo.model.ChatMessage;

import org.json.JSONObject;

/**
 * A rich message: its JSON body's "content" when there is one, else the body as it came.
 */
public class MediaView extends TextView {

	public MediaView(Context context) {
		super(context);
		setTextColor(Color.BLACK);
	}

	public void setMessage(ChatMessage message) {
		String text = message.getText();
		try {
			text = new JSONObject(text).optString("content", text);
		} catch (Exception e) {
			// not JSON: shown as it is
		}
		setText(text);
	}
}
