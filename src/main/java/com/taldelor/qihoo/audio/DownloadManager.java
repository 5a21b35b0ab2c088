/*
 * Tracks voice downloads per url in the tasks map, guarded by synchronizing on that map. Each new
 * download runs as a DownloadTask on one background handler thread, so downloads run one after
 * another. getStatus reports COMPLETED when the target file exists and otherwise gives the entry's
 * status, or null for a url never requested. download adds the listener; a url that is already
 * WAIT or DOWNLOADING only gains the listener and gets no second task.
 */
package com.taldelor.qihoo.audio;

import android.os.Handler;
import android.os.HandlerThread;

import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {
	
	private static DownloadManager instance;
	
	private Handler handler;
	/**
	 * Maps url to DownloadEntry. DownloadTask, DownloadCallback and NotifyListenersTask read and
	 * change these entries.
	 */
	Map tasks = new HashMap();
	
	static {
		instance = new DownloadManager();
	}
	
	private DownloadManager() {
		HandlerThread handlerThread = new HandlerThread("");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}
	
	public static DownloadManager getInstance() {
		return instance;
	}

	public DownloadStatus getStatus(String url, boolean local) {
		String filePath = null;
		// With local set, the url is used as the file path as given. Otherwise the name is derived
		// from the url inside the voice directory, which is the same path DownloadTask writes to.
		if (local) {
			filePath = url;
		} else {
			filePath = FileUtils.getVoiceDir() + "/" + AppContext.toFileName(url);
		}
		File file = new File(filePath);
		if (file.exists()) {
			return DownloadStatus.COMPLETED;
		}
		synchronized (tasks) {
			DownloadEntry task = (DownloadEntry) tasks.get(url);
			if (task == null) {
				return null;
			}
			return task.status;
		}
	}

	public void download(ChatRoomManager client, String url, DownloadListener listener) {
		synchronized (tasks) {
			// 假如已经有了下载任务
			DownloadEntry task = (DownloadEntry) tasks.get(url);
			// 创建一个新的任务，根据情况设置状态
			if (task == null) {
				task = new DownloadEntry();
				task.status = DownloadStatus.WAIT;
			} else // 任务正在下载后者等待下载
			if (task.status == DownloadStatus.DOWNLOADING
					|| task.status == DownloadStatus.WAIT) {
				synchronized (task) {
					// A waiting entry is marked DOWNLOADING here, before its task has started.
					task.status = DownloadStatus.DOWNLOADING;
					// 添加监听器到该任务，假如之前没有添加
					if (!task.listeners.contains(listener)) {
						task.listeners.add(listener);
					}
				}
				// 中断当前方法执行
				return;
			}

			// Reached for new entries and for COMPLETED or FAILED ones. These start again as WAIT
			// with the listener added.
			synchronized (task) {
				task.status = DownloadStatus.WAIT;
				// 添加监听器到该任务，假如之前没有添加
				if (!task.listeners.contains(listener)) {
					task.listeners.add(listener);
				}
			}
			tasks.put(url, task);
		}
		// Posted after the lock is released.
		handler.post(new DownloadTask(this, client, url));
	}
}
