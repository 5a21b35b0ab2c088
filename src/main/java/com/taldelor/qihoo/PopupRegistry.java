package com.taldelor.qihoo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.taldelor.api360.ClientFactory;
import com.taldelor.qihoo.audio.ChatRoomManager;
import com.taldelor.qihoo.audio.RoomListener;
import com.taldelor.qihoo.model.ChatMessage;
import com.taldelor.qihoo.model.Room;
import com.taldelor.qihoo.popup.ChatRoomPopup;
import com.taldelor.qihoo.popup.DanmuPopup;
import com.taldelor.qihoo.popup.RecordPopup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The overlay's start: a game calls init once with its Activity, app key and access token. The
 * record button and the danmu overlay are shown over the Activity's content once the manager's
 * start-up ends in onInitFinished; a tap on the button swaps them for the chat window.
 */
public class PopupRegistry implements RoomListener {

	private static PopupRegistry instance;

	private final Activity activity;
	private final String appKey;
	private final String accessToken;
	private ChatRoomManager chatRoomManager;

	private RecordPopup recordPopup;
	private DanmuPopup danmuPopup;
	private ChatRoomPopup chatView;

	/** One worker, so background tasks run in the order they were handed in. */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private PopupRegistry(Activity activity, String appKey, String accessToken) {
		this.activity = activity;
		this.appKey = appKey;
		this.accessToken = accessToken;
	}

	/**
	 * Called on the main thread. A later call with another token replaces the running overlay;
	 * tasks queued for the old token see the new one and stop.
	 */
	public static synchronized void init(Activity activity, String appKey, String accessToken) {
		if (instance != null) {
			instance.exit();
		}
		instance = new PopupRegistry(activity, appKey, accessToken);
		ClientFactory.init(activity.getApplicationContext(), appKey);
		instance.chatRoomManager = ChatRoomManager.newInstance(appKey, accessToken);
		instance.chatRoomManager.setRoomListener(instance);
	}

	public static synchronized PopupRegistry getInstance() {
		return instance;
	}

	public ChatRoomManager getChatRoomManager() {
		return chatRoomManager;
	}

	public Context getContext() {
		return activity;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** The chat window while it shows, else null. */
	public ChatRoomPopup getChatView() {
		return chatView != null && chatView.isShowing() ? chatView : null;
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}

	public void post(Runnable task) {
		handler.post(task);
	}

	public void add(RecordPopup popup) {
		recordPopup = popup;
	}

	public void add(DanmuPopup popup) {
		danmuPopup = popup;
	}

	/** Replaces the record button and the danmu overlay with the chat window. */
	public void openChatRoom() {
		closePopups();
		chatView = new ChatRoomPopup(activity, getContentView(), chatRoomManager);
		chatView.show();
	}

	/** Shown in the danmu overlay; dropped while the chat window stands in its place. */
	public void showNotice(CharSequence notice) {
		if (danmuPopup != null) {
			danmuPopup.addDanmu(notice);
		}
	}

	/** Takes every window of the overlay down and ends the chat session. */
	public void exit() {
		closePopups();
		if (chatView != null) {
			chatView.close();
			chatView = null;
		}
		chatRoomManager.logout(false);
	}

	private void closePopups() {
		if (recordPopup != null) {
			recordPopup.close();
			recordPopup = null;
		}
		if (danmuPopup != null) {
			danmuPopup.close();
			danmuPopup = null;
		}
	}

	private FrameLayout getContentView() {
		return activity.findViewById(android.R.id.content);
	}

	@Override
	public void onInitFinished(boolean success, String userId, Room commonRoom, Room worldRoom) {
		if (!success) {
			return;
		}
		RecordPopup rp = new RecordPopup(activity, getContentView(), chatRoomManager);
		rp.show();
		DanmuPopup d = new DanmuPopup(activity, getContentView());
		d.show();
		add(rp);
		add(d);
	}

	@Override
	public void onRoomError(Long roomId) {
	}

	@Override
	public void onMessageUpdated() {
	}

	@Override
	public void onNewMessage(ChatMessage message, int type) {
	}
}
