package com.taldelor.api360.utils;

import com.taldelor.qihoo.PopupRegistry;

import java.io.File;

/**
 * Folders of the overlay's files in the app's own storage: downloaded avatars, and voice
 * recordings and downloads (DownloadManager saves a voice where ChatLayout plays it).
 */
public final class FileUtils {

	private FileUtils() {
	}

	public static String getAvatarDir() {
		return dir("avatar");
	}

	public static String getVoiceDir() {
		return dir("voice");
	}

	/** Made when missing. */
	private static String dir(String name) {
		File dir = new File(PopupRegistry.getInstance().getContext().getFilesDir(), "taldelor/" + name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
