/*
 * DownloadCallback posts this after it updates the entry's status. It tells each listener on the
 * url's entry that the download finished, for success and failure alike. It then clears the
 * listeners, so the next download of the url starts with none. It locks on the entry, the same
 * lock download takes when it adds listeners.
 */
package com.taldelor.qihoo.audio;

import java.util.Iterator;

final class NotifyListenersTask implements Runnable {

    private DownloadCallback callback;

    NotifyListenersTask(DownloadCallback callback) {
        this.callback = callback;
    }

    public final void run() {
        DownloadEntry entry = (DownloadEntry) callback.task.manager.tasks
                .get(callback.task.url);
        synchronized (entry) {
            Iterator<DownloadListener> it = entry.listeners.iterator();
            while (it.hasNext()) {
                DownloadListener listener = it.next();
                listener.onFinished(callback.task.url);
            }
            entry.listeners.clear();
        }
    }
}
