package com.taldelor.qihoo.audio;

import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.model.Message2;
import com.taldelor.api360.utils.FileUtils;
import com.taldelor.qihoo.model.User;

/**
 * A private voice message has downloaded. It plays (or is queued) while voice is enabled and the
 * chat with its sender, user, was open when it arrived; user is null otherwise.
 */
final class PrivateVoiceCallback implements DownloadListener {
	private final ChatRoomManager owner;
	private final User user;
	private final Message2 message;

	PrivateVoiceCallback(ChatRoomManager owner, User user, Message2 message) {
		this.owner = owner;
		this.user = user;
		this.message = message;
	}

	@Override
	public final void onFinished(String url) {
		if (user != null && user.getUserId().equals(message.getSender().getId()) && owner.isVoiceEnabled()
				&& DownloadManager.getInstance().getStatus(url, false) == DownloadStatus.COMPLETED) {
			String path = FileUtils.getVoiceDir() + "/" + AppContext.toFileName(url);
			AudioPlayer.getInstance().play(path, path);
		}
	}
}
