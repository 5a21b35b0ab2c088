/*
 * Runs the example game through the ExampleRun helpers, opens the chat window by tapping the
 * WaveButton and checks what the window shows and sends. The first test puts a second player into
 * the world room and checks row layout, time labels, sending and avatar clicks reaching the game
 * listener. The second checks that private, world and room modes each list only their own
 * messages. The helpers find views by position: the tabs are the window's first child's children,
 * and the send bar is the last child with the button at index 1.
 */
package com.taldelor.qihoo.layout;

import static com.taldelor.example.ExampleRun.find;
import static com.taldelor.example.ExampleRun.start;
import static com.taldelor.example.ExampleRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.taldelor.Await;
import com.taldelor.api360.model.Message2;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.model.TextMessage;
import com.taldelor.qihoo.PopupRegistry;
import com.taldelor.qihoo.audio.ChatRoomManager;
import com.taldelor.qihoo.model.User;
import com.taldelor.qihoo.view.WaveButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** The chat window over the example game, with a second player in the world room. */
@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest {

	@Test
	public void worldChatShowsRowsSendsTextAndHandsAvatarClicksToTheGame() {
		start("ui-window");
		ChatRoomManager manager = PopupRegistry.getInstance().getChatRoomManager();
		List<Map<String, Object>> clicks = new ArrayList<Map<String, Object>>();
		// The game listener records each event's argument map so the avatar click can be checked.
		manager.setGameListener((event, args) -> clicks.add(args));
		tap(find(WaveButton.class));
		Await.until("the chat window", () -> find(ChatRoomLayout.class) != null);

		long world = manager.getWorldRoom().getRoomId();
		OtherPlayer other = new OtherPlayer("ui-window-b");
		// Both clients enter the world room and wait for the server's confirmation, so the overlay
		// is in the room before any text is sent.
		other.enter(other.getClient(), world);
		other.enter(manager.getApiClient(), world);
		String extra = "{\"code\":1,\"nickname\":\"Bea\",\"avatar\":\"\",\"level\":1}";
		other.sendText(new Room(world), "hello world", extra);
		// The rich message with code 2 falls between two texts. Waiting for exactly two rows, the
		// second being the later text, shows the rich message gets no row.
		other.sendRich(new Room(world), "{\"code\":2,\"content\":\"not for players\"}");
		other.sendText(new Room(world), "after the rich one", extra);
		Await.until("two rows", () -> rows().size() == 2 && text(rows().get(1)).equals("after the rich one"));
		ChatLayout first = rows().get(0);
		assertTrue(first instanceof ChatLeftLayout);
		assertEquals("hello world", text(first));
		assertEquals("Bea", first.nameView.getText().toString());
		// the first row's time label shows; the next, within five minutes of it, hides its own
		assertEquals(View.VISIBLE, first.timeView.getVisibility());
		assertTrue(first.timeView.getText().toString().startsWith("今天 "));
		// a month back on the same day of the month shows its date
		Calendar monthAgo = Calendar.getInstance();
		monthAgo.add(Calendar.MONTH, -1);
		// The time is given in seconds, hence the division by 1000. A date a month back is shown
		// as MM-dd HH:mm.
		first.updateTimeLabel(monthAgo.getTimeInMillis() / 1000, 0);
		assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(monthAgo.getTime()), first.timeView.getText().toString());
		assertEquals(View.GONE, rows().get(1).timeView.getVisibility());

		EditText input = find(EditText.class);
		input.setText("hi Bea");
		sendButton().performClick();
		Await.until("own row", () -> rows().size() == 3);
		// The user's own message is drawn with the right-hand layout.
		assertTrue(rows().get(2) instanceof ChatRightLayout);
		assertEquals("hi Bea", text(rows().get(2)));
		Await.until("the text reaches the other player", () -> received(other, "hi Bea"));

		first.avatarView.performClick();
		assertEquals(1, clicks.size());
		// The click hands the row's uid and nickname to the game as "uid" and "username".
		assertEquals("ui-window-b", clicks.get(0).get("uid"));
		assertEquals("Bea", clicks.get(0).get("username"));
	}

	@Test
	public void aPrivateChatAndEachTabShowTheirOwnMessages() {
		start("ui-modes");
		ChatRoomManager manager = PopupRegistry.getInstance().getChatRoomManager();
		com.taldelor.qihoo.model.Room den = new com.taldelor.qihoo.model.Room();
		assertEquals(0, manager.createRoom("Den", den));
		// Den is made current, so the room tab lists the messages sent in it.
		manager.setCurrentRoom(den);
		User bea = new User();
		bea.setUserId("ui-modes-b");
		// chatMode and chatTarget are static and are set before the window opens, so it opens in
		// private mode with Bea.
		ChatRoomLayout.chatMode = 1;
		ChatRoomLayout.chatTarget = bea;
		tap(find(WaveButton.class));
		Await.until("the chat window", () -> find(ChatRoomLayout.class) != null);
		say("to bea");
		assertEquals(List.of("to bea"), texts());
		// Tab 0 is the world room and tab 1 the current room. Each list shows only what was said
		// in that mode.
		tab(0).performClick();
		say("to the world");
		assertEquals(List.of("to the world"), texts());
		tab(1).performClick();
		say("in the den");
		assertEquals(List.of("in the den"), texts());
		tab(0).performClick();
		assertEquals(List.of("to the world"), texts());
	}

	private static void say(String text) {
		find(EditText.class).setText(text);
		sendButton().performClick();
	}

	private static View tab(int index) {
		return ((android.view.ViewGroup) find(ChatRoomLayout.class).getChildAt(0)).getChildAt(index);
	}

	private static List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (ChatLayout row : rows()) {
			texts.add(text(row));
		}
		return texts;
	}

	private static List<ChatLayout> rows() {
		ListView list = find(ListView.class);
		List<ChatLayout> rows = new ArrayList<ChatLayout>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh view is built for each position with a null convertView, so each row
			// reflects the adapter's current data.
			rows.add((ChatLayout) list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	private static String text(ChatLayout row) {
		// A row whose text view is hidden, such as a voice row, reads as an empty string.
		return row.textView.getVisibility() == View.VISIBLE ? row.textView.getText().toString() : "";
	}

	private static Button sendButton() {
		ChatRoomLayout window = find(ChatRoomLayout.class);
		View bar = window.getChildAt(window.getChildCount() - 1);
		return (Button) ((android.view.ViewGroup) bar).getChildAt(1);
	}

	private static boolean received(OtherPlayer other, String text) {
		for (Message2 message : other.received) {
			if (message instanceof TextMessage && text.equals(((TextMessage) message).getText())) {
				return true;
			}
		}
		return false;
	}
}
