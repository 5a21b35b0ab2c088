/*
 * Provides one shared player that plays one source at a time on a single MediaPlayer. play starts
 * at once when nothing is current and otherwise queues the request. playNext stops the current
 * item and starts the next queued one. startPlaying sets currentItem and stopCurrent clears it,
 * and the listener hears onStart and onStop around them. Because push and poll both work at the
 * head of the list, the most recently queued item plays first.
 */
package com.taldelor.qihoo.audio;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;

import com.taldelor.api360.net.http.RequestParam;
import com.taldelor.api360.utils.Logger;

import java.io.IOException;
import java.util.LinkedList;

public class AudioPlayer {

	private RequestParam currentItem;
	private static AudioPlayer instance;

	private LinkedList queue;
	private MediaPlayer player;
	private PlayerListener listener;

	static {
		instance = new AudioPlayer();
	}

	private AudioPlayer() {
		super();
		queue = new LinkedList();
		player = new MediaPlayer();

		HandlerThread handlerThread = new HandlerThread("");
		handlerThread.start();
		new Handler(handlerThread.getLooper());
	}

	public static AudioPlayer getInstance() {
		return instance;
	}

	public void play(String url, String userKey) {
		RequestParam requestParam = new RequestParam(url, userKey);
		if (currentItem == null) {
			try {
				startPlaying(requestParam);
			} catch (Exception localException) {
				localException.printStackTrace();
				stopCurrent();
			}
		} else {
			// push inserts at the head and poll in playNext takes from the head, so queued items
			// come out newest first.
			queue.push(requestParam);
		}
	}

	public void playNext() {
		stopCurrent();
		try {
			RequestParam item = (RequestParam) queue.poll();
			if (item == null) {
				return;
			}
			startPlaying(item);
		} catch (Exception localException) {
			localException.printStackTrace();
			// A failed start moves on to the following item by recursion. This ends once poll
			// returns null.
			playNext();
			return;
		}
	}

	public void clearQueue() {
		queue.clear();
	}

	private void startPlaying(RequestParam item) throws IOException {

		currentItem = item;
		if ((listener != null) && (item != null)) {
			listener.onStart(item);
		}
		// currentItem is set before prepare. If prepare throws, the stopCurrent call in play still
		// finds it and reports onStop for it.
		player.setOnCompletionListener(new CompletionHandler(this));
		player.reset();
		player.setDataSource(item.getKey());
		player.prepare();
		player.start();
	}

	public void stopCurrent() {
		RequestParam param = currentItem;

		try {
			// Cleared before stop, so the item counts as stopped even when stop throws.
			currentItem = null;
			player.stop();
		} catch (Exception e) {

		}

		if ((listener != null) && (param != null)) {
			listener.onStop(param);
			Logger.debug("", "onStop");
		}
	}

	public RequestParam getCurrentItem() {
		return currentItem;
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
		Logger.debug("", "set lis " + listener);
	}
}
