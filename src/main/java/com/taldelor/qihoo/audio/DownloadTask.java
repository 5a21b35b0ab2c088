/*
 * Runs on the manager's handler thread. It marks the entry DOWNLOADING and asks the API client to
 * download the url into the voice path plus ".tmp", passing the AMR signature bytes. It then
 * blocks on the future, so the single handler thread handles one download at a time.
 * DownloadCallback renames or deletes the temp file and sets the final status.
 */
package com.taldelor.qihoo.audio;

import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.net.ResultFuture;
import com.taldelor.api360.utils.ByteText;
import com.taldelor.api360.utils.FileUtils;

import java.util.concurrent.ExecutionException;

final class DownloadTask implements Runnable {
	
	private ChatRoomManager owner;
	final DownloadManager manager;
	String url;

	public DownloadTask(DownloadManager manager, ChatRoomManager owner,
			String url) {
		this.manager = manager;
		this.owner = owner;
		this.url = url;
	}

	@Override
	public final void run() {
		synchronized (manager.tasks) {
			// 修改状态为正在下载
			DownloadEntry task = (DownloadEntry) manager.tasks.get(url);
			// The entry must already exist: download puts it in the map before posting this task.
			task.status = DownloadStatus.DOWNLOADING;
			manager.tasks.put(url, task);
		}

		String filePath = FileUtils.getVoiceDir() + "/"
				+ AppContext.toFileName(url);
		// 下载到一个临时文件中，下载成功后再修改名称
		ResultFuture resultFuture = owner.getApiClient().download(url, filePath + ".tmp", ByteText.encode("#!AMR\n"), new DownloadCallback(this, filePath));
		try {
			// Errors are only printed. The entry's status is left for the callback to set.
			resultFuture.get();
			return;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return;
		}
	}
}
