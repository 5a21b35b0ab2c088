package com.taldelor.qihoo.audio;

import com.taldelor.api360.Callback;
import com.taldelor.qihoo.PopupRegistry;

import java.io.File;

final class DownloadCallback implements Callback {

    final DownloadTask task;
    private final String path;

    DownloadCallback(DownloadTask task, String path) {
        this.task = task;
        this.path = path;
    }

    /**
     * Code 0 means success once the file takes its final name. Any other code deletes the partial
     * file and marks the entry FAILED.
     */
    @Override
    public final void onResult(int code) {
        if (code == 0) {
            // This ".tmp" path must match the one DownloadTask downloads to.
            File tmpFile = new File((new StringBuilder()).append(path)
                    .append(".tmp").toString());
            File targetFile = new File(path);
            // 下载成功后，修改文件名称
            if (tmpFile.renameTo(targetFile)) {
                // 更新任务状态为下载完成
                synchronized (task.manager.tasks) {
                    DownloadEntry entry = (DownloadEntry) task.manager.tasks
                            .get(task.url);
                    entry.status = DownloadStatus.COMPLETED;
                    task.manager.tasks.put(task.url, entry);
                }
            } else {
                // The file could not take its final name: the entry fails, so a later request fetches it again.
                synchronized (task.manager.tasks) {
                    ((DownloadEntry) task.manager.tasks.get(task.url)).status = DownloadStatus.FAILED;
                }
            }
        } else {
            synchronized (task.manager.tasks) {
                // 下载失败，删除临时文件
                File tmpFile = new File((new StringBuilder()).append(path)
                        .append(".tmp").toString());
                tmpFile.delete();
                DownloadEntry entry = (DownloadEntry) task.manager.tasks
                        .get(task.url);
                entry.status = DownloadStatus.FAILED;
                task.manager.tasks.put(task.url, entry);
            }
        }
        // Listeners are told on both success and failure, through PopupRegistry rather than from
        // this callback.
        PopupRegistry.getInstance().post(new NotifyListenersTask(this));
    }
}
