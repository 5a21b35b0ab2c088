package com.taldelor.qihoo.audio;

/**
 * Told once, on the main thread, when the download of url has ended, whether it succeeded or not
 * (DownloadManager.getStatus tells which).
 */
public interface DownloadListener {
	void onFinished(String url);
}
