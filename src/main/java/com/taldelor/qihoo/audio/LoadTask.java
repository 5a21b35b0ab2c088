package com.taldelor.qihoo.audio;

/**
 * Runs ChatRoomManager's loading on its background executor.
 */
final class LoadTask implements Runnable {
    private ChatRoomManager owner;

    LoadTask(ChatRoomManager owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.loadRooms();
    }
}
