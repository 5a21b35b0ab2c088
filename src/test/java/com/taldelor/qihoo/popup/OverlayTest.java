/*
 * Runs the example game and tests the overlay: the draggable record button, held-press voice
 * recording, and the danmu overlay. Recording is driven by touch events on the WaveButton, and the
 * main looper is advanced past the 300 ms hold. The test itself writes AMR frames into the popup's
 * record file before release. A second player from OtherPlayer supplies world-room voice, room
 * text and a system notice, and the danmu column is watched with a hierarchy listener. Sent voices
 * are found in the manager's world messages.
 */
package com.taldelor.qihoo.popup;

import static com.taldelor.example.ExampleRun.danmuOverlay;
import static com.taldelor.example.ExampleRun.find;
import static com.taldelor.example.ExampleRun.start;
import static com.taldelor.example.ExampleRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.taldelor.Await;
import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.model.MediaMessage;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.api360.net.protocol.MessageType;
import com.taldelor.api360.utils.FileUtils;
import com.taldelor.example.GameActivity;
import com.taldelor.qihoo.PopupRegistry;
import com.taldelor.qihoo.audio.AudioPlayer;
import com.taldelor.qihoo.audio.ChatRoomManager;
import com.taldelor.qihoo.layout.ChatLeftLayout;
import com.taldelor.qihoo.layout.ChatRoomLayout;
import com.taldelor.qihoo.layout.OtherPlayer;
import com.taldelor.qihoo.model.ChatMessage;
import com.taldelor.qihoo.model.MessageStatus;
import com.taldelor.qihoo.view.NormalDanmu;
import com.taldelor.qihoo.view.WaveButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The record button, voice recording and the danmu overlay over the example game. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	@Test
	public void tapOpensTheChatWindowAndItsCloseButtonBringsTheButtonBack() {
		start("ui-button");
		tap(find(WaveButton.class));
		Await.until("the chat window", () -> find(ChatRoomLayout.class) != null);
		// While the window is open, both the record button and the danmu overlay are gone.
		assertNull(find(WaveButton.class));
		assertNull(danmuOverlay());

		ChatRootLayout root = find(ChatRootLayout.class);
		// The close button is the root layout's second child.
		Button close = (Button) root.getChildAt(1);
		// the room for its text holds the "×": as wide as measured, as high as the text size
		assertTrue(close.getWidth() - close.getPaddingLeft() - close.getPaddingRight() >= close.getPaint().measureText("×")
				&& close.getHeight() - close.getPaddingTop() - close.getPaddingBottom() >= close.getTextSize());
		close.performClick();
		Await.until("the record button and the overlay again", () -> find(WaveButton.class) != null && danmuOverlay() != null);
		assertNull(find(ChatRoomLayout.class));
	}

	@Test
	public void heldPressRecordsAndReleaseSendsTheConvertedVoiceAndAWorldVoicePlaysInTheWindow() throws IOException {
		start("ui-voice-a");
		ChatRoomManager manager = PopupRegistry.getInstance().getChatRoomManager();
		// 51 frames of 20 ms give the 1020 ms duration checked below. 50 frames, exactly 1000 ms,
		// are refused in the next test.
		record(51);
		Await.until("the voice message sent", () -> voice(manager) != null && voice(manager).getStatus() == MessageStatus.SUCCESS);
		assertEquals(Long.valueOf(51 * 20), voice(manager).getDuration());

		// a second player's world-room voice, shown in the open window, downloads; clicks play and stop it
		long world = manager.getWorldRoom().getRoomId();
		OtherPlayer other = new OtherPlayer("ui-voice-c");
		other.enter(other.getClient(), world);
		tap(find(WaveButton.class));
		Await.until("the chat window", () -> find(ChatRoomLayout.class) != null);
		MediaMessage voice = new MediaMessage("", AppContext.getSessionId(), new Room(world), new UserTarget("ui-voice-c", "ui-voice-c"));
		// A 320-byte zero stream with a 3000 ms duration. The row shows the duration as "3'",
		// which is how its voice view is found below.
		voice.setVoiceStream(new ByteArrayOutputStream());
		voice.getVoiceStream().writeBytes(new byte[320]);
		voice.setDuration(3000);
		other.getClient().sendMessage(voice);
		Await.until("the voice uploaded", () -> voice.getUrl() != null);
		String path = FileUtils.getVoiceDir() + "/" + AppContext.toFileName(voice.getUrl());
		// The open window downloads the voice on its own, so the wait covers both the row and the
		// file.
		Await.until("the voice row and its file", () -> find(ChatLeftLayout.class) != null && new File(path).exists());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ArrayList<View> voiceViews = new ArrayList<View>();
		find(ChatLeftLayout.class).findViewsWithText(voiceViews, "3'", View.FIND_VIEWS_WITH_TEXT);
		// a file gone from disk is fetched again by a tap; the next tap plays it
		new File(path).delete();
		// The first tap after the file is deleted downloads it again. The second plays it and
		// makes it the player's current item. The third stops it and clears the current item.
		voiceViews.get(0).performClick();
		Await.until("the voice fetched again", () -> new File(path).exists());
		voiceViews.get(0).performClick();
		assertEquals(path, AudioPlayer.getInstance().getCurrentItem().getValue());
		voiceViews.get(0).performClick();
		assertNull(AudioPlayer.getInstance().getCurrentItem());
	}

	@Test
	public void recordingOfOneSecondIsRefusedAsTooShort() throws IOException {
		start("ui-voice-b");
		record(50);
		// The toast text is the refusal for a recording that is too short, and no voice message is
		// stored.
		Await.until("the refusal", () -> "录音时间太短".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(voice(PopupRegistry.getInstance().getChatRoomManager()));
	}

	@Test
	public void roomTextAndSystemNoticeShowInTheDanmuOverlay() {
		start("ui-notice");
		ChatRoomManager manager = PopupRegistry.getInstance().getChatRoomManager();
		// room text notices follow the text switch, whatever the voice one says
		manager.setVoiceEnabled(false);
		com.taldelor.qihoo.model.Room room = new com.taldelor.qihoo.model.Room();
		// A room of the user's own is made current, and both clients enter it so the other
		// player's text reaches the overlay.
		assertEquals(0, manager.createRoom("notices", room));
		manager.setCurrentRoom(room);
		OtherPlayer other = new OtherPlayer("ui-notice-b");
		other.enter(manager.getApiClient(), room.getRoomId());
		other.enter(other.getClient(), room.getRoomId());

		// the looper's frames play an item's whole run, which ends in its removal, within one idle
		List<CharSequence> shown = new CopyOnWriteArrayList<CharSequence>();
		// Each added item's text is recorded as it is added, since items are removed again once
		// their run ends.
		column(danmuOverlay()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				shown.add(((NormalDanmu) child).getTextView().getText());
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		other.sendText(new Room(room.getRoomId()), "meet at the gate", "{\"code\":1,\"nickname\":\"Bea\",\"avatar\":\"\",\"level\":1}");
		Await.until("the room text", () -> shown.size() == 1);
		// Room text is shown as the nickname, a fixed suffix, a newline and then the text.
		assertEquals("Bea 说:\nmeet at the gate", shown.get(0).toString());
		// A code-2 extra with the game's app key, sent privately to the overlay's user, is shown
		// as a system notice.
		other.sendText(new UserTarget("ui-notice", null), "a gift for you",
				"{\"code\":2,\"appkey\":\"" + GameActivity.APP_KEY + "\",\"nickname\":\"system\",\"avatar\":\"\",\"level\":1}");
		Await.until("the system notice", () -> shown.size() == 2);
		assertEquals("ab a gift for you", shown.get(1).toString());
		// The notice's first two characters are covered by exactly one ImageSpan, followed by the
		// text.
		assertEquals(1, ((Spanned) shown.get(1)).getSpans(0, 2, ImageSpan.class).length);
	}

	@Test
	public void dragMovesTheButtonWithoutRecordingOrOpeningTheChatWindow() {
		start("ui-drag");
		WaveButton button = find(WaveButton.class);
		RecordTouchListener listener = (RecordTouchListener) shadowOf(button).getOnTouchListener();
		// windowX is static, so the button's position before the drag is saved here.
		int x = RecordPopup.windowX;
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A 30 px move before the 300 ms hold has passed turns the press into a drag, so recording
		// never starts.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 40, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(310));
		assertFalse(listener.popup.recording);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_UP, 40, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The window moves by the touch's x change: 40 - 10 = 30.
		assertEquals(x + 30, RecordPopup.windowX);
		assertNull(find(ChatRoomLayout.class));
		assertTrue(find(WaveButton.class) != null);
	}

	/** Holds the record button past 300 ms, lets the recorder "write" frames of AMR, and releases. */
	private static void record(int frames) throws IOException {
		WaveButton button = find(WaveButton.class);
		RecordTouchListener listener = (RecordTouchListener) shadowOf(button).getOnTouchListener();
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// 310 ms passes the 300 ms hold, after which recording has started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(310));
		assertTrue(listener.popup.recording);
		// Each frame written is 32 bytes: the 0x3C header byte and 31 zero bytes, after the 6-byte
		// AMR header.
		FileOutputStream amr = new FileOutputStream(listener.popup.recordFile);
		amr.write("#!AMR\n".getBytes("US-ASCII"));
		for (int i = 0; i < frames; i++) {
			amr.write(0x3C);
			amr.write(new byte[31]);
		}
		amr.close();
		button.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/**
	 * Returns the first voice message among the world messages, or null if there is none.
	 */
	private static ChatMessage voice(ChatRoomManager manager) {
		for (Object message : manager.getWorldMessages()) {
			if (((ChatMessage) message).getMessageType() == MessageType.EMT_MIX_VOICEFILE_EX) {
				return (ChatMessage) message;
			}
		}
		return null;
	}

	/** The danmu overlay's column of items. */
	private static LinearLayout column(View view) {
		// Follows first children down to the first LinearLayout; every level above it must be a
		// ViewGroup.
		while (!(view instanceof LinearLayout)) {
			view = ((ViewGroup) view).getChildAt(0);
		}
		return (LinearLayout) view;
	}
}
