/*
 * Callbacks for a recording: it was stopped by the recorder, it was parsed with a duration, or it
 * was too short.
 */
package com.taldelor.qihoo.audio;

import com.taldelor.api360.model.MediaMessage;

public interface RecordListener {
    void onStopped();
    void onRecorded(MediaMessage mediaMessage);
    void onTooShort();
}
