package com.taldelor.qihoo.audio;

import java.util.ArrayList;
import java.util.List;

/**
 * DownloadManager's state for one URL and the listeners waiting for it.
 */
final class DownloadEntry {
	DownloadStatus status;
	List<DownloadListener> listeners = new ArrayList<DownloadListener>();
}
