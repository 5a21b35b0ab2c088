/*
 * Refreshes one user record in the background. It fetches the user through the owner, keeps the
 * given user's type and saves the result through RecordManager. A null fetch or any exception
 * leaves the cache unchanged.
 */
package com.taldelor.qihoo.audio;

import com.taldelor.qihoo.model.User;

final class LoadRecordTask implements Runnable {
    private final String userId;
    private final User user;
    private final ChatRoomManager owner;
    private RecordManager manager;

    LoadRecordTask(RecordManager recordManager, ChatRoomManager owner,
            String userId, User user) {
        manager = recordManager;
        this.owner = owner;
        this.userId = userId;
        this.user = user;
    }

    @Override
    public final void run() {
        try {
            // Runs off the caller's thread, since RecordManager.loadRecord hands this task to the
            // registry's executor.
            User record = owner.getUserInfo(userId);
            if (record == null) {
                return;
            }
            // Keeps the locally known type over the fetched one. A failure saves nothing.
            record.setUserType(user.getUserType());
            manager.saveRecord(record);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
