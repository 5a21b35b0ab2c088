/*
 * Wraps a MessageDatabase that it creates. Each method passes its arguments through and returns
 * the store's result; only queryRecords reorders them. Records are keyed by app key and owner, and
 * some methods also take a peer.
 */
package com.taldelor.qihoo.audio;

import com.taldelor.api360.model.Message2;
import com.taldelor.qihoo.db.MessageDatabase;
import com.taldelor.qihoo.model.MessageStatus;

import java.util.List;

public class StorageFacade {

	private MessageDatabase store = new MessageDatabase();

	/**
	 * Lists every record for this app key and owner, with no peer or count limit.
	 */
	public List listRecords(String appKey, String owner) {
		return store.listRecords(appKey, owner);
	}

	public long insertRecord(String appKey, String owner, Message2 message,
			boolean unread, MessageStatus status) {
		return store.insertRecord(appKey, owner, message, unread, status);
	}

	/**
	 * The argument order differs from the store's: here peer comes before count, and there it
	 * comes after.
	 */
	public List queryRecords(String appKey, String owner, String peer,
			int count, long lastId) {
		return store.queryRecords(appKey, owner, count, peer, lastId);
	}

	public int countRecords(String appKey, String owner, String peer) {
		return store.countRecords(appKey, owner, peer);
	}

	public int countByKey(String appKey, String owner) {
		return store.countByKey(appKey, owner);
	}

	public void updateRecord(String appKey, String owner, String peer) {
		store.updateRecord(appKey, owner, peer);
	}

	public void updateStatus(long id, MessageStatus status) {
		store.updateStatus(id, status);
	}

	public void deleteRecord(String appKey, String messageId) {
		store.deleteRecord(appKey, messageId);
	}
}
