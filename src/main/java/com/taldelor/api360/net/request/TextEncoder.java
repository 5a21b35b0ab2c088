package com.taldelor.api360.net.request;

import com.taldelor.api360.model.TextMessage;

import java.util.Properties;

/** The text a text message's packet carries; the receiver reads it back as it is. */
public final class TextEncoder {
    private TextEncoder() {
    }

    public static String encode(Properties config, TextMessage message) {
        return message.getText() == null ? "" : message.getText();
    }
}
