package com.taldelor.qihoo.audio;

import com.taldelor.api360.model.Message2;
import com.taldelor.qihoo.db.MessageDatabase;
import com.taldelor.qihoo.model.MessageStatus;

import java.util.List;

/**
 * Passes every call straight to MessageDatabase.
 */
public class StorageFacade {

	private MessageDatabase store = new MessageDatabase();

	public List listRecords(String key, String pivotId) {
		return store.listRecords(key, pivotId);
	}

	public long insertRecord(String key, String create, Message2 message,
			boolean sent, MessageStatus status) {
		return store.insertRecord(key, create, message, sent, status);
	}

	/**
	 * The argument order differs from the store's: here current comes before range, and there it
	 * comes after.
	 */
	public List queryRecords(String key, String create, String current,
			int range, long lastId) {
		return store.queryRecords(key, create, range, current, lastId);
	}

	public int countRecords(String key, String last, String receipt) {
		return store.countRecords(key, last, receipt);
	}

	public int countByKey(String key, String receipt) {
		return store.countByKey(key, receipt);
	}

	public void updateRecord(String key, String receipt, String uuid) {
		store.updateRecord(key, receipt, uuid);
	}

	public void updateStatus(long id, MessageStatus status) {
		store.updateStatus(id, status);
	}

	public void deleteRecord(String key, String uuid) {
		store.deleteRecord(key, uuid);
	}
}
