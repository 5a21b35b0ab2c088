package com.taldelor.qihoo.audio;

import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;

import com.taldelor.api360.utils.Logger;

final class RecordInfoListener implements OnInfoListener {

    private final RecordListener listener;

    RecordInfoListener(RecordListener listener) {
        this.listener = listener;
    }

    public final void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        Logger.debug("onInfo",
                (new StringBuilder()).append("what ").append(what)
                        .append(" extra ").append(extra).toString());
        // The max-duration code comes after the 60 s limit that Recorder sets. Other codes are only
        // logged.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && listener != null)
            listener.onStopped();
    }
}
