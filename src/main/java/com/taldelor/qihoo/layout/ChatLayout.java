/*
 * Binds one chat message to a row of views: the sender's name and avatar, then a text, voice or
 * rich-media body, plus an optional time header. Subclasses build the child views in initViews,
 * which the constructor calls after storing resources, chat and manager. They also supply the
 * voice icon animation and decide whether the avatar can be tapped. setMessage reads sender info
 * from a per-row cache for private chats, and from the message's encoded extra otherwise. Voice
 * playback goes through the shared AudioPlayer singleton, and each row matches itself to the
 * current item by local file path to start or stop its own animation.
 */
package com.taldelor.qihoo.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.utils.AvatarView;
import com.taldelor.api360.utils.ByteText;
import com.taldelor.api360.utils.DensityUtils;
import com.taldelor.api360.utils.FileUtils;
import com.taldelor.api360.utils.Logger;
import com.taldelor.api360.net.http.RequestParam;
import com.taldelor.api360.net.protocol.MessageType;
import com.taldelor.qihoo.MessageItem;
import com.taldelor.qihoo.ThemeResources;
import com.taldelor.qihoo.audio.AudioPlayer;
import com.taldelor.qihoo.audio.ChatRoomManager;
import com.taldelor.qihoo.audio.DownloadManager;
import com.taldelor.qihoo.audio.RecordManager;
import com.taldelor.qihoo.model.ChatMessage;
import com.taldelor.qihoo.model.MessageStatus;
import com.taldelor.qihoo.model.User;
import com.taldelor.qihoo.util.EmojiUtils;
import com.taldelor.qihoo.view.MediaView;
import com.taldelor.qihoo.view.MessageStateView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class ChatLayout extends RelativeLayout implements MessageItem {

	protected TextView timeView;	// 日期label
	protected AvatarView avatarView;// 头像
	protected TextView nameView;	// 用户名
	protected TextView textView;	// 聊天文本
	protected TextView voiceView;	// 语音聊天文本
	protected MediaView mediaView;	// 富媒体聊天view
	protected MessageStateView sendStateView;	// 发送状态文本
	protected MessageStateView readStateView;	// 阅读stateview
	protected TextView reportView;	// 举报view

	/* 数据 */
	protected ChatMessage message;
	/**
	 * The owning chat view. Its width sizes the voice bubbles, and it is passed to DownloadManager
	 * with each voice download.
	 */
	protected ChatRoomLayout chat;
	
	/**
	 * Each row owns its own RecordManager, and setMessage asks it for the sender's record by
	 * sender id.
	 */
	private RecordManager userInfoCache = new RecordManager();
	
	protected ThemeResources resources;
	protected Context context;
	ChatRoomManager manager;

	/** Names, times and the incoming voice length, on the window's light background. */
	protected int defaultTextColor = 0xFF555555;
	/** Text in the incoming bubble. */
	protected int leftTextColor = Color.BLACK;
	/**
	 * Avatar edge in pixels. The voice width formula subtracts four of these, and the subclasses'
	 * maximum bubble width subtracts two.
	 */
	protected int avatarSize = DensityUtils.dp(40);

	public ChatLayout(Context context, ThemeResources resources, ChatRoomLayout chat, ChatRoomManager manager) {
		super(context);
		this.context = context;	
		this.resources = resources;
		this.chat = chat;
		this.manager = manager;

		// The bottom padding spaces consecutive rows apart.
		this.setPadding(0, 0, 0, DensityUtils.dp(5));

		// Called last so that a subclass's initViews can already use resources, chat and context;
		// field initializers such as avatarSize and defaultTextColor have run before this body.
		initViews();
	}

	/**
	 * These inflation constructors store no resources, chat or manager and do not call initViews,
	 * so no child views exist after them.
	 */
	public ChatLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ChatLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Empty here. A subclass must create nameView, avatarView, textView and voiceView, because
	 * setMessage uses them without null checks; mediaView and the two state views may stay null.
	 */
	protected void initViews() {
	}

	/**
	 * Rows may be reused, so each bind sets the view state again: name colour, avatar image, body
	 * visibility and the voice and avatar click listeners.
	 */
	public void setMessage(ChatMessage item) {
		message = item;
		
		final ChatMessage m = item;

		nameView.setTextColor(defaultTextColor);
		String name = null, avatar = "";
		int level = -1;
		
		// Clears the previous message's avatar before the new one loads.
		avatarView.setImageBitmap(null);

		// 本地缓存
		User user = userInfoCache.loadRecord(m.getSenderId(), false, manager);
        // The cached user is used only for target type 0 (private). Every other type reads sender
        // info from the message extra, even when the cache has a record.
        if (m.getTargetType() == 0 && user != null) {
        	// 默认显示： 昵称->名字
        	name = user.getNickname();
        	level = -1;
        	
        	nameView.setTextColor(defaultTextColor);
        	nameView.setText(name);
        	avatar = user.getAvatar();
        	avatarView.setUrl(avatar);
    		avatarView.setLocalPath(FileUtils.getAvatarDir() + "/" + AppContext.toFileName(avatar));        	
        	avatarView.load();
        } else {

			try {
				// With no extra, the sender id stands in as the name and the avatar gets neither a
				// URL nor a local path.
				if (m.getExtra() == null) {
					name = m.getSenderId();
					avatar = "";
					level = -1;
					nameView.setText(name);
					avatarView.setUrl(avatar);
					avatarView.setLocalPath("");
					avatarView.load();
				} else {
					// The extra decodes to JSON whose "code" decides how the rest is read. A
					// missing code, or a missing nickname or avatar for codes 1 and 2, throws and
					// lands in the catch fallback.
					JSONObject obj = new JSONObject(ByteText.decode(m.getExtra()));
					int code = obj.getInt("code");

					if (code == 1) {
						name = obj.getString("nickname");
						nameView.setText(ByteText.isEmpty(name) ? m.getSenderId() : name);
                        // "level" is optional for code 1 only; code 2 always sets it to -1.
                        level = obj.has("level") ? obj.getInt("level") : -1;
						
						avatar = obj.getString("avatar");
						avatarView.setUrl(avatar);
						avatarView.setLocalPath(FileUtils.getAvatarDir() + "/" + AppContext.toFileName(avatar));
						avatarView.load();
					} else if (code == 2) {
						name = obj.getString("nickname");
						nameView.setText(ByteText.isEmpty(name) ? m.getSenderId() : name);
						level = -1;

						avatar = obj.getString("avatar");
						avatarView.setUrl(avatar);
						avatarView.setLocalPath(FileUtils.getAvatarDir() + "/" + AppContext.toFileName(avatar));
						avatarView.load();
					} else {
						// For any other code, nickname and avatar are both optional, and no local
						// avatar file is used.
						name = obj.has("nickname") ? obj.getString("nickname") : null;
						avatar = obj.has("avatar") ? obj.getString("avatar") : "";
						nameView.setText(ByteText.isEmpty(name) ? m.getSenderId() : name);
						level = -1;
						avatarView.setUrl(avatar);
						avatarView.setLocalPath("");
						avatarView.load();
					}
					// A code 1 sender with level 0 gets a red name; every other case gets the
					// default colour.
					if (code == 1 && level == 0) {
						nameView.setTextColor(Color.RED);
					} else {
						nameView.setTextColor(defaultTextColor);
					}
				}
			} catch (Exception e) {
				// Any failure while decoding or reading the JSON falls back to the sender id with
				// an empty avatar.
				e.printStackTrace();

				name = m.getSenderId();
				avatar = "";
				nameView.setText(name);
				nameView.setTextColor(defaultTextColor);
				avatarView.setUrl(avatar);
				avatarView.setLocalPath("");
				avatarView.load();
			}
        }

		// Text, voice and rich text each show one body view and hide the others. A type matching
		// none of them leaves visibility as the previous bind set it.
		if (m.getMessageType() == MessageType.EMT_MIX_TEXT) {
			voiceView.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			if (mediaView != null) {
				mediaView.setVisibility(View.GONE);
			}
			if(readStateView != null){
				readStateView.setVisibility(View.GONE);
			}
			if(sendStateView != null){
				// The send state shows only for statuses other than LOADING and SUCCESS, and only
				// in layouts that create that view.
				if(m.getStatus() == MessageStatus.LOADING || m.getStatus() == MessageStatus.SUCCESS){
					sendStateView.setVisibility(View.GONE);
				} else {
					sendStateView.setVisibility(View.VISIBLE);
				}
			}
			textView.setText(EmojiUtils.parseEmoji(context, m.getText()));
		} else if (m.getMessageType() == MessageType.EMT_MIX_VOICEFILE_EX) {
			voiceView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			if(sendStateView != null){
				sendStateView.setVisibility(View.GONE);
			}
			if(readStateView != null){
				if(m.getStatus() == MessageStatus.LOADING || m.getStatus() == MessageStatus.SUCCESS){
					readStateView.setVisibility(View.GONE);
				} else {
					readStateView.setVisibility(View.VISIBLE);
				}				
			}
			if (mediaView != null) {
				mediaView.setVisibility(View.GONE);
			}
			// Milliseconds are rounded up to whole seconds, so 3100 ms shows as 4'.
			int duration = (int) Math.ceil(m.getDuration() / 1000F);

			voiceView.setText(duration + "'");
			// Width grows linearly with length: dp(50) plus duration/60 of the chat width minus
			// four avatars. With a 1080 px chat, 120 px avatars and 30 s, that is dp(50) + 0.5 ×
			// 600 = dp(50) + 300 px; at 60 s the extra reaches the full 600 px.
			int width = (int)(DensityUtils.dp(50) + (duration / 60F * (chat.getWidth() - (avatarSize << 2))));
			voiceView.setWidth(width);

			String url = m.getVoiceUrl();
			final String voicePath;

			// With no remote URL the sound is a local recording, played from its own path.
			// Otherwise the file is expected under the voice directory, with a name derived from
			// the URL.
			if (url == null) {
				url = voicePath = m.getLocalPath();
			} else {
				voicePath = FileUtils.getVoiceDir() + "/" + AppContext.toFileName(url);
			}
			
			RequestParam currentItem = AudioPlayer.getInstance().getCurrentItem();
			if (currentItem != null) {
				Logger.debug("", "path " + voicePath + ", current " + currentItem.getValue() + "  " + currentItem.getKey());
			} else {
				Logger.debug("", "path " + voicePath);
			}

			// Playback is matched by local path. A reused row runs the animation only when the
			// player's current item is this message's file; otherwise it stops the animation and
			// swaps in a fresh one.
			AnimationDrawable playing = getVoiceAnimation(voiceView);
			if (currentItem != null && currentItem.getValue().equals(voicePath)) {
				playing.start();
			} else {
				playing.stop();
				resetVoiceAnimation();
			}
			
			voiceView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A remote voice not on disk yet is fetched (again, after a failure) instead;
					// the window binds its row again when that ends, and a tap then plays it.
					if (m.getVoiceUrl() != null && !new File(voicePath).exists()) {
						DownloadManager.getInstance().download(manager, m.getVoiceUrl(), chat);
						return;
					}
					toggleVoice(voicePath);
				}
			});
		} else if (mediaView != null && m.getMessageType() == MessageType.EMT_MIX_RICH_TEXT) {
			voiceView.setVisibility(View.GONE);
			textView.setVisibility(View.GONE);
			mediaView.setVisibility(View.VISIBLE);
			mediaView.setMessage(m);
		} 
		
		// Copied into final locals so the avatar listener sees this bind's values.
		final String clickName = name;
		final String clickAvatar = avatar;
		final int clickLevel = level;
		if (isClickDisabled()) {
			avatarView.setOnClickListener(null);
		} else {
			avatarView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Map<String, Object> map = new HashMap<String, Object>();
					
					// An empty name falls back to the sender id.
					map.put("username", TextUtils.isEmpty(clickName) ? m.getSenderId() : clickName);
					map.put("src_id", m.getTargetId());
					map.put("src_type", m.getTargetType());
					map.put("uid", m.getSenderId());
					map.put("avatar", clickAvatar);
					map.put("level", clickLevel);
					
					// The row only packages the sender details; the manager decides what an avatar
					// tap does.
					manager.execute("onClickAvatar", map);
				}
			});
		}
	}
	
	/**
	 * time and previous are in seconds (they are multiplied by 1000 below). The header appears
	 * only when more than 300 seconds separate this message from the previous one.
	 */
	public void updateTimeLabel(long time, long previous) {
		if ((time - previous) > 300) {
			long millis = time * 1000;
			TimeZone zone = TimeZone.getDefault();
			// Adding the zone offset before dividing by a day turns each instant into a local day
			// number, so the difference counts calendar days. For example, 00:30 today against
			// 23:50 yesterday gives 1 despite only 40 minutes between them. A future time gives a
			// negative value and falls to the default.
			Date now = new Date(System.currentTimeMillis());
			Date date = new Date(millis);
			String label;
			// 按相差的日历天数显示 今天/昨天/前天，否则显示月-日 时:分
			switch ((int) ((now.getTime() + zone.getOffset(now.getTime())) / DateUtils.DAY_IN_MILLIS
					- (date.getTime() + zone.getOffset(date.getTime())) / DateUtils.DAY_IN_MILLIS)) {
			case 0:
				label = "今天 " + AppContext.formatClockTime(millis);
				break;
			case 1:
				label = "昨天 " + AppContext.formatClockTime(millis);
				break;
			case 2:
				label = "前天 " + AppContext.formatClockTime(millis);
				break;
			default:
				// Formats with the default locale and time zone.
				label = new SimpleDateFormat("MM-dd HH:mm").format(new Date(millis));
				break;
			}
			timeView.setText(label);
			timeView.setVisibility(View.VISIBLE);
		} else {
			// Hidden otherwise, so a reused row does not keep an older header.
			timeView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The base returns null; subclasses return the compound drawable they set on the voice view in
	 * initViews.
	 */
	protected AnimationDrawable getVoiceAnimation(TextView view) {
		return null;
	}

	/**
	 * Hook for putting the voice icon back to its resting frame after a stop.
	 */
	protected void resetVoiceAnimation() {
	}
	
	/**
	 * When true, setMessage removes the avatar click listener.
	 */
	protected boolean isClickDisabled() {
		return false;
	}

	// 点击语音：正在播放该语音则停止，否则停止当前播放并播放该语音
	private void toggleVoice(String path) {
		// Tapping the file already playing stops it and empties the queue. Any other tap also
		// clears the player first, so only one voice plays at a time.
		RequestParam currentItem = AudioPlayer.getInstance().getCurrentItem();
		if (currentItem != null && currentItem.getValue().equals(path)) {
			AudioPlayer.getInstance().stopCurrent();
			AudioPlayer.getInstance().clearQueue();
			AnimationDrawable playing = getVoiceAnimation(voiceView);
			playing.stop();
			resetVoiceAnimation();
			return;
		}
		AudioPlayer.getInstance().stopCurrent();
		AudioPlayer.getInstance().clearQueue();
		AnimationDrawable playing = getVoiceAnimation(voiceView);
		// A null path, from a message with neither a URL nor a local path, only stops the
		// animation.
		if (path == null) {
			playing.stop();
			resetVoiceAnimation();
			return;
		}
		playing.start();
		// Key and value are both the path; setMessage and toggleVoice compare getValue() against
		// the path to find this row's playback.
		AudioPlayer.getInstance().play(path, path);
	}

}
