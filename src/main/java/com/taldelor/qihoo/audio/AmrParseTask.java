/*
 * Reads a recorded AMR file on a background thread and copies every complete frame after the
 * 6-byte header into an in-memory stream on the MediaMessage. It counts those frames as it goes.
 * Each frame counts as 20 ms. If the total is over 1000 ms, the duration is stored and the
 * listener gets onRecorded; otherwise it gets onTooShort. Recorder.submitConvert builds this task
 * and queues it on the registry's executor.
 */
package com.taldelor.qihoo.audio;

import com.taldelor.api360.model.MediaMessage;
import com.taldelor.api360.utils.ByteText;
import com.taldelor.api360.utils.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AmrParseTask implements Runnable {

	/**
	 * Counts complete frames only. The duration in ms is this count times 20.
	 */
	private int frameCount = 0;
	private File file;
	private MediaMessage message;
	private RecordListener listener;

	/**
	 * The manager argument is accepted but not kept.
	 */
	public AmrParseTask(File file, ChatRoomManager manager,
			MediaMessage message, RecordListener listener) {
		this.file = file;
		this.message = message;
		this.listener = listener;
	}

	@Override
	public void run() {

		long startTime = System.currentTimeMillis();
		// 检查Amr内容
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		byte[] headBuffer = new byte[6];
		// 128 bytes is above the largest payload in Recorder's size table (31), so any frame's
		// payload fits.
		byte[] amrFrameBuffer = new byte[128];

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			// The six header bytes are only logged, and parsing goes on whatever they hold.
			in.read(headBuffer, 0, 6);
			// Audio file signature: 23 21 41 4D 52 0A: "#!AMR\n"
			Logger.debug("",
					"detective amr code : " + ByteText.decode(headBuffer));
			int code;
			// Each frame is one header byte followed by getFrameSize(header) payload bytes. Both
			// are copied; a frame cut short at the end of the file is left out.
			while ((code = in.read()) != -1) {
				// The size comes from bits 3–6 of the header byte. For example, 0x3C gives (60 >>
				// 3) & 0xF = 7, which is 31 payload bytes.
				int frameSize = Recorder.getFrameSize(code);
				if (in.read(amrFrameBuffer, 0, frameSize) < frameSize)
					break;
				outputStream.write(code);
				outputStream.write(amrFrameBuffer, 0, frameSize);
				frameCount++;
			}
			// Reached only when the loop ends without an exception, so a failed read leaves the
			// message's stream and path unset.
			message.setVoiceStream(outputStream);
			message.setLocalPath(file.getAbsolutePath());
		} catch (Exception e) {
			Logger.error("",
					"recorder error : " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Logger.debug(
				"",
				"find amr frame count : " + frameCount + ", duration : "
						+ frameCount * 20 + ", cost : "
						+ (System.currentTimeMillis() - startTime));
		// Exactly 50 frames gives 1000 ms, which is not over 1000, so it counts as too short. 51
		// frames gives 1020 ms and is recorded.
		long duration = frameCount * 20;
		if (duration > 1000) {
			message.setDuration(duration);
			if (listener != null) {
				listener.onRecorded(message);
			}
		} else {
			if (listener != null) {
				listener.onTooShort();
			}
		}
	}
}
