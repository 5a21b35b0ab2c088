package com.taldelor.qihoo.audio;

/**
 * Tells the window's listener that loading failed; ChatRoomManager has queued the retry.
 */
final class InitFailedTask implements Runnable {
    private ChatRoomManager owner;

    InitFailedTask(ChatRoomManager owner) {
        this.owner = owner;
    }

    public final void run() {
        if (owner.roomListener != null)
            owner.roomListener.onInitFinished(false, null, null, null);
    }
}
