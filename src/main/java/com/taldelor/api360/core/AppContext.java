package com.taldelor.api360.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The SDK's settings and the app it runs in: the settings file taldelor.properties (chat server,
 * HTTP base, version), the Android context, its shared preferences and the device's info. Also
 * the byte and text helpers the SDK shares.
 */
public final class AppContext {
    private final Context context;
    private final String appKey;
    private final Properties config = new Properties();

    public AppContext(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
        try (InputStream in = AppContext.class.getResourceAsStream("/taldelor.properties")) {
            config.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("taldelor.properties", e);
        }
    }

    /** The chat server as host:port. */
    public String getServer() {
        return config.getProperty("server");
    }

    public Properties getConfig() {
        return config;
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

    /** The device as the registration requests send it. */
    public Map<String, String> getInfo() {
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("AppKey", appKey);
        info.put("PhoneType", Build.MODEL);
        info.put("Platform", "android");
        info.put("SysVer", Build.VERSION.RELEASE);
        info.put("IMEI", String.valueOf(Settings.Secure.getString(context.getContentResolver(), "android_id")));
        return info;
    }

    /** Two bytes, low byte first, as the packets carry lengths and durations. */
    public static byte[] shortToBytes(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }

    /** Reads shortToBytes' two bytes back as an unsigned value. */
    public static int bytesToShort(byte low, byte high) {
        return (low & 0xFF) | (high & 0xFF) << 8;
    }

    /**
     * A picture re-encoded as a JPEG when that is smaller; bytes that are not a picture stay as
     * they are, and no picture gives an empty array.
     */
    public static byte[] compress(byte[] image) {
        if (image == null)
            return new byte[0];
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null)
            return image;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
        return out.size() < image.length ? out.toByteArray() : image;
    }

    /** A file name for a URL: the hex MD5 of its text. */
    public static String toFileName(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest)
                name.append(String.format("%02x", b));
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hours and minutes of a time in milliseconds, for example "09:05". */
    public static String formatClockTime(long millis) {
        return new SimpleDateFormat("HH:mm").format(new Date(millis));
    }

    /** The time of a new message: now, in seconds. */
    public static long getSessionId() {
        return System.currentTimeMillis() / 1000;
    }
}
