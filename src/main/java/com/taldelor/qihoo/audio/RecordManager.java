package com.taldelor.qihoo.audio;

import com.taldelor.qihoo.PopupRegistry;
import com.taldelor.qihoo.db.UserDatabase;
import com.taldelor.qihoo.model.User;

public class RecordManager {

	private UserDatabase cache = new UserDatabase();

	/**
	 * Returns the cached user or a placeholder named after the user id with type 0. When refresh
	 * is set, a background refresh updates the cache for later calls, not the returned object.
	 */
	public User loadRecord(String userId, boolean refresh, ChatRoomManager owner) {
		User user = cache.findUser(userId);
		if (user == null) {
			user = new User();
			user.setUserId(userId);
			user.setAvatar("");
			user.setNickname(userId);
			user.setUserType(0);
		}
		if (refresh) {
			PopupRegistry.getInstance().execute(new LoadRecordTask(this, owner, userId, user));
		}
		return user;
	}

	public void saveRecord(User record) {
		cache.saveUser(record);
	}
}
