package com.taldelor.qihoo.util;

import android.content.Context;

/**
 * Message text as a row shows it. No emoji images ship with the overlay, so characters stay as
 * they were typed.
 */
public class EmojiUtils {

	public static CharSequence parseEmoji(Context context, String text) {
		return text == null ? "" : text;
	}
}
