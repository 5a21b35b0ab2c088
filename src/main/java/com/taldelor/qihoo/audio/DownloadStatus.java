/*
 * Progress of one URL's download as DownloadManager tracks it.
 */
package com.taldelor.qihoo.audio;

public enum DownloadStatus {
	WAIT, DOWNLOADING, COMPLETED, FAILED
}
