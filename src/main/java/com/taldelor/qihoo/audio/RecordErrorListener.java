/*
 * Logs MediaRecorder error codes and reports onStopped to the RecordListener. This is the same
 * callback the max-duration case uses, so the listener cannot tell the two apart.
 */
package com.taldelor.qihoo.audio;

import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;

import com.taldelor.api360.utils.Logger;

final class RecordErrorListener implements OnErrorListener {

    private final RecordListener listener;

    RecordErrorListener(RecordListener listener) {
        this.listener = listener;
    }

    public final void onError(MediaRecorder mediaRecorder, int what, int extra) {
        Logger.debug("onError",
                (new StringBuilder()).append("what ").append(what)
                        .append(" extra ").append(extra).toString());
        if (listener != null)
            listener.onStopped();
    }
}
