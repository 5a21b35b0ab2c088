package com.taldelor.api360;

import android.content.Context;

import com.taldelor.api360.chat.BaseRoomClient;
import com.taldelor.api360.chat.HostRoomClient;
import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.core.Callbacks;
import com.taldelor.api360.core.ConfigStore;
import com.taldelor.api360.core.RequestFactory;

/**
 * The SDK's start: init once with the app's context and app key, then create a client per user.
 * Each client gets the settings, a request runner of its own and listener calls on the main thread.
 */
public final class ClientFactory {
    private static ClientFactory instance;

    private final AppContext appContext;
    private final String appKey;

    private ClientFactory(Context context, String appKey) {
        this.appContext = new AppContext(context, appKey);
        this.appKey = appKey;
    }

    public static synchronized void init(Context context, String appKey) {
        instance = new ClientFactory(context, appKey);
    }

    public static synchronized ClientFactory getInstance() {
        return instance;
    }

    public RoomApi createClient(String uid) {
        ConfigStore configStore = new ConfigStore();
        return new BaseRoomClient(appContext, appKey, uid, new Callbacks(appContext.getConfig()), configStore,
                new RequestFactory(appContext, appKey, uid), configStore, false);
    }

    /** A client whose rooms are host rooms (enterRoom sends the host-room request). */
    public RoomApi createHostClient(String uid) {
        ConfigStore configStore = new ConfigStore();
        return new HostRoomClient(appContext, appKey, uid, new Callbacks(appContext.getConfig()), configStore,
                new RequestFactory(appContext, appKey, uid), configStore, false);
    }
}
