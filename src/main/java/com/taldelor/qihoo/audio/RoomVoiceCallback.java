package com.taldelor.qihoo.audio;

import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.utils.FileUtils;

/**
 * A voice message of the current common room has downloaded: it plays, or waits in the player's
 * queue, while voice is enabled.
 */
final class RoomVoiceCallback implements DownloadListener {
	private final ChatRoomManager owner;

	RoomVoiceCallback(ChatRoomManager owner) {
		this.owner = owner;
	}

	@Override
	public final void onFinished(String url) {
		if (owner.isVoiceEnabled() && DownloadManager.getInstance().getStatus(url, false) == DownloadStatus.COMPLETED) {
			String path = FileUtils.getVoiceDir() + "/" + AppContext.toFileName(url);
			AudioPlayer.getInstance().play(path, path);
		}
	}
}
