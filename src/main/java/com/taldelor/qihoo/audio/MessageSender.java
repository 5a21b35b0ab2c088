package com.taldelor.qihoo.audio;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldelor.qihoo.PopupRegistry;

/**
 * Keeps the voice and text switches per app key and user in shared preferences. Both are on until
 * the user turns them off.
 */
public class MessageSender {

	private SharedPreferences preferences() {
		return PopupRegistry.getInstance().getContext().getSharedPreferences("taldelor_chat_settings",
				Context.MODE_PRIVATE);
	}

	public void saveVoiceEnabled(String appKey, String userId, boolean enabled) {
		preferences().edit().putBoolean(appKey + "-" + userId + "-voice", enabled).commit();
	}

	public void saveTextEnabled(String appKey, String userId, boolean enabled) {
		preferences().edit().putBoolean(appKey + "-" + userId + "-text", enabled).commit();
	}

	public boolean loadVoiceEnabled(String appKey, String userId) {
		return preferences().getBoolean(appKey + "-" + userId + "-voice", true);
	}

	public boolean loadTextEnabled(String appKey, String userId) {
		return preferences().getBoolean(appKey + "-" + userId + "-text", true);
	}
}
