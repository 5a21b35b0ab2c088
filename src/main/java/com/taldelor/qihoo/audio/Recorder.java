/*
 * Holds static helpers for recording and for AMR frame sizes. One shared MediaRecorder is reused
 * across recordings. startRecording stops any current recording, resets the recorder and sets it
 * up for mono 8 kHz AMR-NB with a 60 s cap, writing to the given file. submitConvert hands the
 * finished file to AmrParseTask on the registry's executor, and getFrameSize serves that parse.
 */
package com.taldelor.qihoo.audio;

import android.media.MediaRecorder;
import android.os.Build;

import com.taldelor.api360.model.MediaMessage;
import com.taldelor.qihoo.PopupRegistry;

import java.io.File;
import java.io.IOException;

public class Recorder {
	private static MediaRecorder recorder;
	/**
	 * Indexed by the 4-bit frame type in a header byte, and gives payload bytes without that
	 * header byte. Types 12–15 give 0. AmrParseTask then reads 0 bytes, and 0 < 0 is false, so
	 * such a frame is kept and counted as its header byte alone.
	 */
	private static int[] frameSizes = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };

	public static MediaRecorder startRecording(File file,
			RecordListener listener) {
		// Ends any running recording before reset reconfigures the shared recorder.
		stopRecording();
		if (recorder == null) {
			recorder = new MediaRecorder();
			recorder.getMaxAmplitude();
		}
		recorder.reset();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		} else {
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		}
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setAudioChannels(1);
		recorder.setAudioSamplingRate(8000);
		recorder.setOnInfoListener(new RecordInfoListener(listener));
		recorder.setOnErrorListener(new RecordErrorListener(listener));
		recorder.setMaxDuration(60000);
		recorder.setOutputFile(file.getAbsolutePath());
		// On failure the error is printed and the recorder is returned anyway.
		try {
			recorder.prepare();
			recorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return recorder;
	}

	public static void stopRecording() {
		if (recorder != null)
			try {
				recorder.stop();
				return;
			} catch (Exception localException) {
				return;
			}
	}

	public static void submitConvert(ChatRoomManager manager,
			MediaMessage message, File file, RecordListener listener) {
		AmrParseTask task = new AmrParseTask(file, manager, message, listener);
		PopupRegistry.getInstance().execute(task);
	}

	public static int getFrameSize(int frameSizeMark) {
		// For example, 0x0C gives (12 >> 3) & 0xF = 1, which is 13 bytes.
		return frameSizes[(frameSizeMark >> 3 & 0xF)];
	}
}
