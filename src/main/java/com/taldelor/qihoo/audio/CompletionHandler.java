package com.taldelor.qihoo.audio;

import android.media.MediaPlayer;

/**
 * When an item has played to its end, the player moves on to the next queued one.
 */
final class CompletionHandler implements MediaPlayer.OnCompletionListener {
	private final AudioPlayer player;

	CompletionHandler(AudioPlayer player) {
		this.player = player;
	}

	@Override
	public final void onCompletion(MediaPlayer mediaPlayer) {
		player.playNext();
	}
}
