package com.taldelor.qihoo.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.model.ChatTarget;
import com.taldelor.api360.model.TextMessage;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.api360.net.http.RequestParam;
import com.taldelor.api360.utils.DensityUtils;
import com.taldelor.qihoo.MessageItem;
import com.taldelor.qihoo.ThemeResources;
import com.taldelor.qihoo.audio.AudioPlayer;
import com.taldelor.qihoo.audio.ChatRoomManager;
import com.taldelor.qihoo.audio.DownloadListener;
import com.taldelor.qihoo.audio.DownloadManager;
import com.taldelor.qihoo.audio.PlayerListener;
import com.taldelor.qihoo.audio.RoomListener;
import com.taldelor.qihoo.model.ChatMessage;
import com.taldelor.qihoo.model.Room;
import com.taldelor.qihoo.model.User;
import com.taldelor.qihoo.popup.ChatRoomPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat window's content: tabs for the world room and the current room, the messages of the
 * current mode in rows (own messages on the right), and an input with a send button. While open it
 * is the manager's room listener, the player's listener and told of the voice downloads it starts.
 */
public class ChatRoomLayout extends LinearLayout implements RoomListener, PlayerListener, DownloadListener, View.OnClickListener {

	/** 0: the world room, 1: a private chat with chatTarget (a User), 2: the current room. */
	public static int chatMode = 0;
	/** The room (qihoo.model.Room) or the user the window talks to. */
	public static Object chatTarget;
	public static boolean opened = false;

	private final ChatRoomManager manager;
	private final ThemeResources resources = new ThemeResources();
	private final List<ChatMessage> messages = new ArrayList<ChatMessage>();
	private final MessageAdapter adapter = new MessageAdapter();
	private final TextView worldTab;
	private final TextView roomTab;
	private final EditText input;
	private final Button sendButton;
	private int chatWidth;
	private int chatHeight;

	public ChatRoomLayout(Context context, ChatRoomManager manager, ChatRoomPopup popup) {
		super(context);
		this.manager = manager;
		setOrientation(VERTICAL);
		setBackgroundColor(0xFFF7F7F7);
		// touches on the content stay here; the root closes the window on those beside it
		setClickable(true);

		LinearLayout tabs = new LinearLayout(context);
		// the close button sits over the top right corner
		tabs.setPadding(0, 0, DensityUtils.dp(35), 0);
		worldTab = createTab(tabs, "世界");
		roomTab = createTab(tabs, "房间");
		addView(tabs, LayoutParams.MATCH_PARENT, DensityUtils.dp(35));

		ListView listView = new ListView(context);
		listView.setDivider(null);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setAdapter(adapter);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		input = new EditText(context);
		input.setTextColor(Color.BLACK);
		input.setSingleLine();
		bar.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		sendButton = new Button(context);
		sendButton.setText("发送");
		sendButton.setOnClickListener(this);
		bar.addView(sendButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(bar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		opened = true;
		if (chatMode != 1 || !(chatTarget instanceof User)) {
			showRoom(chatMode == 2 ? manager.getCurrentRoom() : null);
		} else {
			reload();
		}
		manager.setRoomListener(this);
		AudioPlayer.getInstance().setListener(this);
	}

	private TextView createTab(LinearLayout tabs, String text) {
		TextView tab = new TextView(getContext());
		tab.setText(text);
		tab.setGravity(Gravity.CENTER);
		tab.setPadding(DensityUtils.dp(12), 0, DensityUtils.dp(12), 0);
		tab.setOnClickListener(this);
		tabs.addView(tab, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		return tab;
	}

	/** The given room, or the world room when it is null. */
	private void showRoom(Room room) {
		chatMode = room == null ? 0 : 2;
		chatTarget = room == null ? manager.getWorldRoom() : room;
		reload();
	}

	private void reload() {
		Room current = manager.getCurrentRoom();
		roomTab.setVisibility(current == null ? View.GONE : View.VISIBLE);
		if (current != null) {
			roomTab.setText(current.getRoomName());
		}
		worldTab.setTextColor(chatMode == 0 ? 0xFF1E88E5 : Color.GRAY);
		roomTab.setTextColor(chatMode == 2 ? 0xFF1E88E5 : Color.GRAY);
		messages.clear();
		if (chatMode == 1) {
			messages.addAll(manager.getLocalMessages(((User) chatTarget).getUserId(), 100, 0));
		} else if (chatMode == 2) {
			messages.addAll(manager.getRoomMessages());
		} else {
			messages.addAll(manager.getWorldMessages());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v == worldTab) {
			showRoom(null);
		} else if (v == roomTab) {
			showRoom(manager.getCurrentRoom());
		} else if (v == sendButton) {
			send();
		}
	}

	/** Sends the typed text as a TextMessage to the current target; it shows at once. */
	private void send() {
		String text = input.getText().toString().trim();
		if (text.length() == 0 || chatTarget == null) {
			return;
		}
		ChatTarget target;
		if (chatMode == 1) {
			target = new UserTarget(((User) chatTarget).getUserId(), null);
		} else {
			target = new com.taldelor.api360.model.Room(((Room) chatTarget).getRoomId());
		}
		String userId = manager.getUserId();
		TextMessage message = new TextMessage("", AppContext.getSessionId(), target, new UserTarget(userId, userId));
		message.setText(text);
		ChatMessage sent = manager.sendMessage(message);
		// private messages are stored by sendMessage; room messages live in the manager's lists
		if (chatMode == 0) {
			manager.getWorldMessages().add(sent);
		} else if (chatMode == 2) {
			manager.getRoomMessages().add(sent);
		}
		input.setText("");
		reload();
	}

	/** The width and height the popup gives the content; getWidth() reports it once laid out. */
	public void setWidth(int width) {
		chatWidth = width;
	}

	public void setHeight(int height) {
		chatHeight = height;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(chatWidth > 0 ? MeasureSpec.makeMeasureSpec(chatWidth, MeasureSpec.EXACTLY) : widthMeasureSpec,
				chatHeight > 0 ? MeasureSpec.makeMeasureSpec(chatHeight, MeasureSpec.EXACTLY) : heightMeasureSpec);
	}

	/** On every dismissal: stops listening and playing. */
	public void release() {
		opened = false;
		manager.setRoomListener(null);
		AudioPlayer.getInstance().setListener(null);
		AudioPlayer.getInstance().clearQueue();
		AudioPlayer.getInstance().stopCurrent();
	}

	/** The overlay closes for good: the next window starts in the world room. */
	public void exit() {
		chatMode = 0;
		chatTarget = null;
	}

	@Override
	public void onInitFinished(boolean success, String userId, Room commonRoom, Room worldRoom) {
		reload();
	}

	@Override
	public void onRoomError(Long roomId) {
		reload();
	}

	@Override
	public void onMessageUpdated() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onNewMessage(ChatMessage message, int type) {
		reload();
	}

	@Override
	public void onStart(RequestParam item) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStop(RequestParam item) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFinished(String url) {
		adapter.notifyDataSetChanged();
	}

	private boolean isOwn(ChatMessage message) {
		String userId = manager.getUserId();
		return userId != null && userId.equals(message.getSenderId());
	}

	private final class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return isOwn(messages.get(position)) ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getItemViewType(position) == 1
						? new ChatRightLayout(getContext(), resources, ChatRoomLayout.this, manager)
						: new ChatLeftLayout(getContext(), resources, ChatRoomLayout.this, manager);
			}
			((MessageItem) convertView).setMessage(messages.get(position));
			// A voice shown whose file was never requested downloads now; its row is bound again when it ends.
			String url = messages.get(position).getVoiceUrl();
			if (url != null && DownloadManager.getInstance().getStatus(url, false) == null) {
				DownloadManager.getInstance().download(manager, url, ChatRoomLayout.this);
			}
			// A label shows above a message more than five minutes after the one before it.
			((ChatLayout) convertView).updateTimeLabel(messages.get(position).getTime(),
					position > 0 ? messages.get(position - 1).getTime() : 0);
			return convertView;
		}
	}
}
