package com.taldelor.qihoo.audio;

import com.taldelor.qihoo.PopupRegistry;
import com.taldelor.qihoo.db.UserDatabase;
import com.taldelor.qihoo.model.User;

public class RecordManager {

	private UserDatabase cache = new UserDatabase();

	/**
	 * Returns the cached user or a placeholder named after key with type 0. When jsonObject is
	 * set, a background refresh updates the cache for later calls, not the returned object.
	 */
	public User loadRecord(final String key, boolean jsonObject, final ChatRoomManager owner) {
		User localRecord = cache.findUser(key);
		if (localRecord == null) {
			localRecord = new User();
			localRecord.setUserId(key);
			localRecord.setAvatar("");
			localRecord.setNickname(key);
			localRecord.setUserType(0);
		}
		if (jsonObject) {
			PopupRegistry.getInstance().execute(new LoadRecordTask(this, owner, key, localRecord));
		}
		return localRecord;
	}

	public void saveRecord(User record) {
		cache.saveUser(record);
	}
}
