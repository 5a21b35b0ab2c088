package com.taldelor.qihoo.util;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Danmu text: a notice reads "sender 说:\r\ntext"; the sender line is coloured and the carriage
 * return dropped. Spans already set, such as a badge icon, are kept.
 */
public class TextFormatter {

	public static CharSequence format(Context context, CharSequence content) {
		SpannableStringBuilder builder = new SpannableStringBuilder(content);
		int end = builder.toString().indexOf("\r\n");
		if (end > 0) {
			builder.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.delete(end, end + 1);
		}
		return builder;
	}
}
