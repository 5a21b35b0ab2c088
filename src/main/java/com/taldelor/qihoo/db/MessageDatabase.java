/*
 * Stores private chat messages in one SQLite table and reads them back as ChatMessage objects for
 * the chat window. Listing, counting and marking read go by app key and owner, and a conversation
 * is picked by peer, which insertRecord works out from sender and target. The autoincrement _id
 * orders rows and is the paging cursor for queryRecords. The connection comes from open, a
 * per-file cache that UserDatabase shares, so PopupRegistry.init must have run before any call.
 */
package com.taldelor.qihoo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldelor.api360.model.MediaMessage;
import com.taldelor.api360.model.Message2;
import com.taldelor.api360.model.RichMessage;
import com.taldelor.api360.model.TextMessage;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.api360.net.protocol.MessageType;
import com.taldelor.api360.utils.ByteText;
import com.taldelor.qihoo.PopupRegistry;
import com.taldelor.qihoo.model.ChatMessage;
import com.taldelor.qihoo.model.MessageStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Private messages kept in SQLite, per app key and local user (owner). peer is the other user of
 * the conversation, whichever side sent the message.
 */
public class MessageDatabase {

	/**
	 * Text and voice rows share the table: text holds the text (rich content decoded as UTF-8),
	 * while url, local_path and duration hold the voice fields; type and status hold enum names,
	 * and unread is 0 or 1.
	 */
	private static final String SCHEMA = "CREATE TABLE IF NOT EXISTS message (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "appkey TEXT, owner TEXT, peer TEXT, msg_id INTEGER, sender TEXT, target TEXT, type TEXT, text TEXT, "
			+ "url TEXT, local_path TEXT, duration INTEGER, extra BLOB, unread INTEGER, status TEXT, date INTEGER)";

	/**
	 * Keyed by database file name, so the message and user databases each keep one connection;
	 * guarded by open's class lock.
	 */
	private static final Map<String, SQLiteDatabase> OPEN = new HashMap<String, SQLiteDatabase>();

	/**
	 * One shared connection per database file of the current context, opened on first use and
	 * again when the context's database folder has changed.
	 */
	static synchronized SQLiteDatabase open(String name, String schema) {
		// Throws when PopupRegistry.init has not run, as getInstance is then null.
		File path = PopupRegistry.getInstance().getContext().getDatabasePath(name);
		SQLiteDatabase db = OPEN.get(name);
		// A cached connection that was closed, or that points at another file because the
		// context's database path differs, is replaced by a fresh one.
		if (db == null || !db.isOpen() || !new File(db.getPath()).equals(path)) {
			path.getParentFile().mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(path, null);
			// Runs on every reopen; IF NOT EXISTS keeps an existing table and its rows.
			db.execSQL(schema);
			OPEN.put(name, db);
		}
		return db;
	}

	private SQLiteDatabase db() {
		return open("taldelor_message.db", SCHEMA);
	}

	/** Stores the message for owner and returns its row id. */
	public long insertRecord(String appKey, String owner, Message2 message, boolean unread, MessageStatus status) {
		String sender = message.getSender().getId();
		// Only a user target has an id here; any other target leaves target null, and with it peer
		// for messages owner sent.
		String target = message.getTarget() instanceof UserTarget ? ((UserTarget) message.getTarget()).getId() : null;
		ContentValues values = new ContentValues();
		values.put("appkey", appKey);
		values.put("owner", owner);
		// Example: owner "a" sends to "b", peer "b"; "b" sends to "a", peer "b" again, so both
		// directions land in one conversation.
		values.put("peer", owner.equals(sender) ? target : sender);
		values.put("msg_id", message.getMessageId());
		values.put("sender", sender);
		values.put("target", target);
		values.put("extra", message.getExtra());
		values.put("date", message.getDate());
		values.put("unread", unread ? 1 : 0);
		values.put("status", status.name());
		// Each class maps to one MessageType name; a message of none of the three is stored with
		// type, text and url null.
		if (message instanceof TextMessage) {
			values.put("type", MessageType.EMT_MIX_TEXT.name());
			values.put("text", ((TextMessage) message).getText());
		} else if (message instanceof MediaMessage) {
			MediaMessage media = (MediaMessage) message;
			values.put("type", MessageType.EMT_MIX_VOICEFILE_EX.name());
			values.put("url", media.getUrl());
			values.put("local_path", media.getLocalPath());
			values.put("duration", media.getDuration());
		} else if (message instanceof RichMessage) {
			values.put("type", MessageType.EMT_MIX_RICH_TEXT.name());
			values.put("text", ByteText.decode(((RichMessage) message).getContent()));
		}
		return db().insert("message", null, values);
	}

	/** Every message of owner, oldest first. */
	public List listRecords(String appKey, String owner) {
		return read(db().query("message", null, "appkey = ? AND owner = ?", new String[] { appKey, owner }, null,
				null, "_id ASC"), false);
	}

	/**
	 * Up to count messages of the conversation with peer stored before row lastId (0 or less: the
	 * newest), oldest first.
	 */
	public List queryRecords(String appKey, String owner, int count, String peer, long lastId) {
		// Example: lastId 0 with count 20 takes the 20 newest rows; a later call with the oldest
		// shown _id, say 105, takes the 20 before it.
		long before = lastId > 0 ? lastId : Long.MAX_VALUE;
		// Newest first under the limit keeps the rows nearest the cursor; read then reverses them.
		return read(db().query("message", null, "appkey = ? AND owner = ? AND peer = ? AND _id < ?",
				new String[] { appKey, owner, peer, String.valueOf(before) }, null, null, "_id DESC",
				String.valueOf(count)), true);
	}

	/** Unread messages from peer. */
	public int countRecords(String appKey, String owner, String peer) {
		return count("appkey = ? AND owner = ? AND peer = ? AND unread = 1", new String[] { appKey, owner, peer });
	}

	/** Unread messages of owner. */
	public int countByKey(String appKey, String owner) {
		return count("appkey = ? AND owner = ? AND unread = 1", new String[] { appKey, owner });
	}

	/** Marks the conversation with peer read. */
	public void updateRecord(String appKey, String owner, String peer) {
		ContentValues values = new ContentValues();
		values.put("unread", 0);
		// Clears unread on every row with peer, sent and received alike.
		db().update("message", values, "appkey = ? AND owner = ? AND peer = ?", new String[] { appKey, owner, peer });
	}

	public void updateStatus(long id, MessageStatus status) {
		ContentValues values = new ContentValues();
		values.put("status", status.name());
		db().update("message", values, "_id = ?", new String[] { String.valueOf(id) });
	}

	/** Deletes the message with this message id (Message2.getMessageId). */
	public void deleteRecord(String appKey, String messageId) {
		// Not limited to owner or peer: every row of the app key with this msg_id goes.
		db().delete("message", "appkey = ? AND msg_id = ?", new String[] { appKey, messageId });
	}

	private int count(String where, String[] args) {
		Cursor cursor = db().query("message", new String[] { "COUNT(*)" }, where, args, null, null, null);
		try {
			// COUNT(*) always yields one row; the 0 is only a fallback.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	private static List read(Cursor cursor, boolean reverse) {
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		try {
			while (cursor.moveToNext()) {
				ChatMessage m = new ChatMessage();
				m.setDbId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
				m.setAppKey(cursor.getString(cursor.getColumnIndexOrThrow("appkey")));
				m.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("owner")));
				m.setMessageId(cursor.getLong(cursor.getColumnIndexOrThrow("msg_id")));
				m.setSenderId(cursor.getString(cursor.getColumnIndexOrThrow("sender")));
				m.setTargetId(cursor.getString(cursor.getColumnIndexOrThrow("target")));
				// 0 marks a private message, the value RoomListener.onNewMessage uses for them.
				m.setTargetType(Integer.valueOf(0));
				m.setExtra(cursor.getBlob(cursor.getColumnIndexOrThrow("extra")));
				m.setText(cursor.getString(cursor.getColumnIndexOrThrow("text")));
				String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
				// Rows stored without a type keep it null instead of failing valueOf.
				m.setMessageType(type == null ? null : MessageType.valueOf(type));
				m.setVoiceUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
				m.setLocalPath(cursor.getString(cursor.getColumnIndexOrThrow("local_path")));
				m.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow("duration")));
				m.setUnread(cursor.getInt(cursor.getColumnIndexOrThrow("unread")) != 0);
				m.setStatus(MessageStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("status"))));
				m.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
				m.setDisplayed(true);
				messages.add(m);
			}
		} finally {
			cursor.close();
		}
		// Only queryRecords asks for this, to turn its newest-first page back into oldest first.
		if (reverse) {
			Collections.reverse(messages);
		}
		return messages;
	}
}
