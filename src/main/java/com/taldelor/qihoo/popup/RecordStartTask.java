/*
 * Begins a recording once a press has lasted 300 ms. It sets recording, replaces the toast, starts
 * the wave, clears and stops AudioPlayer playback, and records to a new UUID-named file in the
 * voice directory, which is kept on the popup for the later conversion.
 */
package com.taldelor.qihoo.popup;

import android.widget.Toast;

import com.taldelor.api360.utils.FileUtils;
import com.taldelor.qihoo.audio.AudioPlayer;
import com.taldelor.qihoo.audio.Recorder;

import java.io.File;
import java.util.UUID;

final class RecordStartTask implements Runnable {
	final RecordPopup popup;
	
	RecordStartTask(RecordPopup popup){
		this.popup = popup;
	}

	@Override
	public final void run() {
		popup.moved = false;
		popup.recording = true;
		if (popup.toast != null) {
			popup.toast.cancel();
		}
		popup.toast = Toast.makeText(popup.activity, "开始录音", Toast.LENGTH_SHORT);
		popup.toast.show();
		
		popup.waveButton.startWave();
		AudioPlayer.getInstance().clearQueue();
		AudioPlayer.getInstance().stopCurrent();
		popup.recordFile = new File(FileUtils.getVoiceDir() + "/" + UUID.randomUUID().toString());
		Recorder.startRecording(popup.recordFile, new RecordingCallback(this));
	}
}
