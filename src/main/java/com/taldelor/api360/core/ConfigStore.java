package com.taldelor.api360.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Where listener calls run: each posted task runs on the main thread, in order.
 */
public final class ConfigStore {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void post(Runnable task) {
        handler.post(task);
    }
}
