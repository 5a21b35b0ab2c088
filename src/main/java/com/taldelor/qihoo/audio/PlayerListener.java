package com.taldelor.qihoo.audio;

import com.taldelor.api360.net.http.RequestParam;

/**
 * AudioPlayer's listener: an item starts, or the playing item stops.
 */
public interface PlayerListener {
	void onStart(RequestParam item);

	void onStop(RequestParam item);
}
