package com.taldelor.qihoo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldelor.qihoo.model.User;

/**
 * Users seen in chat, one row per user id, kept in SQLite.
 */
public class UserDatabase {

	private static final String SCHEMA = "CREATE TABLE IF NOT EXISTS user (user_id TEXT PRIMARY KEY, "
			+ "nickname TEXT, avatar TEXT, type INTEGER)";

	private SQLiteDatabase db() {
		return MessageDatabase.open("taldelor_user.db", SCHEMA);
	}

	/** Null when the user was never saved. */
	public User findUser(String userId) {
		Cursor cursor = db().query("user", null, "user_id = ?", new String[] { userId }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			User user = new User();
			user.setUserId(userId);
			user.setNickname(cursor.getString(cursor.getColumnIndexOrThrow("nickname")));
			user.setAvatar(cursor.getString(cursor.getColumnIndexOrThrow("avatar")));
			user.setUserType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
			return user;
		} finally {
			cursor.close();
		}
	}

	/** Inserts the user or replaces the row saved under the same id. */
	public void saveUser(User user) {
		ContentValues values = new ContentValues();
		values.put("user_id", user.getUserId());
		values.put("nickname", user.getNickname());
		values.put("avatar", user.getAvatar());
		values.put("type", user.getUserType());
		db().insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
