/*
 * Builds the incoming-message row: the avatar on the left below a full-width time header, the name
 * beside it, and a vertical stack holding the rich-media, text and voice bubbles, of which
 * setMessage shows one. No send or read state views are created, so those fields stay null and
 * setMessage skips them. The voice icon is a looping animation set as the voice view's left
 * compound drawable, and avatar taps stay enabled.
 */
package com.taldelor.qihoo.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldelor.api360.utils.AvatarView;
import com.taldelor.api360.utils.DensityUtils;
import com.taldelor.qihoo.ThemeResources;
import com.taldelor.qihoo.audio.ChatRoomManager;
import com.taldelor.qihoo.util.ViewUtils;
import com.taldelor.qihoo.view.MediaView;

public class ChatLeftLayout extends ChatLayout {

	public ChatLeftLayout(Context context, ThemeResources resources, ChatRoomLayout chat, ChatRoomManager manager) {
		super(context, resources, chat, manager);
	}

	@Override
	protected void initViews() {
		super.initViews();

		timeView = new TextView(getContext());
		timeView.setId(ViewUtils.generateViewId());
		timeView.setGravity(Gravity.RIGHT);
		timeView.setTextColor(defaultTextColor);
		timeView.setTextSize(14);
		// The CENTER gravity set last is the one that applies.
		timeView.setGravity(Gravity.CENTER);
		addView(timeView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		avatarView = new AvatarView(getContext());
		avatarView.setId(ViewUtils.generateViewId());
		avatarView.setDefaultImage(resources.getDefaultDrawable(getContext(), "default.png"));
		// Square avatar of avatarSize, pinned left under the header by the time view's id.
		LayoutParams params = new LayoutParams(avatarSize, avatarSize);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.BELOW, timeView.getId());
		params.leftMargin = DensityUtils.dp(10);
		params.topMargin = DensityUtils.dp(5);
		addView(avatarView, params);

		nameView = new TextView(getContext());
		nameView.setId(ViewUtils.generateViewId());
		nameView.setGravity(Gravity.RIGHT | Gravity.TOP);
		nameView.setTextColor(defaultTextColor);
		nameView.setTextSize(14);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
		params.addRule(RelativeLayout.BELOW, timeView.getId());
		params.leftMargin = DensityUtils.dp(10);
		addView(nameView, params);

		// The right margin of 30 dp keeps the bubbles clear of the row's far edge.
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, nameView.getId());
		params.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
		params.leftMargin = DensityUtils.dp(5);
		params.rightMargin = DensityUtils.dp(30);
		addView(layout, params);

		textView = new TextView(getContext());
		textView.setHorizontallyScrolling(false);
		textView.setVerticalScrollBarEnabled(false);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(leftTextColor);
		// The maximum width is read from the chat view once, when the row is built: chat width
		// minus two avatars minus 35 dp.
		textView.setMaxWidth(chat.getWidth() - (avatarSize << 1) - DensityUtils.dp(35));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		voiceView = new TextView(getContext());
		voiceView.setVisibility(View.GONE);
		voiceView.setHorizontallyScrolling(false);
		voiceView.setVerticalScrollBarEnabled(false);
		voiceView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		voiceView.setTextColor(defaultTextColor);
		voiceView.setMaxWidth(chat.getWidth() - (avatarSize << 1) - DensityUtils.dp(35));
		voiceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mediaView = new MediaView(getContext());
		mediaView.setBackgroundColor(Color.WHITE);
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = DensityUtils.dp(5);
        params.bottomMargin = DensityUtils.dp(5);

        // Media first, then text, then voice; after setMessage only one of them is visible.
        layout.addView(mediaView, params);
        layout.addView(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.addView(voiceView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        NinePatchDrawable bg = (NinePatchDrawable) resources.getDrawable(context, "bg_chat_text_left.9.png");
        ViewUtils.setBubbleBackground(getContext(), textView, bg);

		// Added after the bubble background is applied, so the 5 dp sits on top of the padding the
		// background left.
		textView.setPadding(textView.getPaddingLeft() + DensityUtils.dp(5),
				textView.getPaddingTop(),
				textView.getPaddingRight() + DensityUtils.dp(5),
				textView.getPaddingBottom());

        // 富媒体聊天背景色
        NinePatchDrawable bg2 = (NinePatchDrawable) resources.getDrawable(context, "bg_chat_text_left.9.png");
        ViewUtils.setBubbleBackground(getContext(), mediaView, bg2);
        
		// The media bubble also gets 5 dp extra at the bottom.
		mediaView.setPadding(mediaView.getPaddingLeft() + DensityUtils.dp(5),
				mediaView.getPaddingTop(),
				mediaView.getPaddingRight() + DensityUtils.dp(5),
				mediaView.getPaddingBottom() + DensityUtils.dp(5));
		
		NinePatchDrawable bg3 = (NinePatchDrawable) resources.getDrawable(context, "bg_chat_text_left.9.png");
        ViewUtils.setBubbleBackground(getContext(), voiceView, bg3);
		voiceView.setPadding(voiceView.getPaddingLeft() + DensityUtils.dp(5),
				voiceView.getPaddingTop(),
				voiceView.getPaddingRight() + DensityUtils.dp(5),
				voiceView.getPaddingBottom());

		// Placed in slot 0, the left side, which getVoiceAnimation reads back.
		voiceView.setCompoundDrawablesWithIntrinsicBounds(createVoiceAnimation(), null, null, null);
	}
	
	/**
	 * Three 300 ms frames looping, a 900 ms cycle. A freshly built drawable rests on its first
	 * frame.
	 */
	private AnimationDrawable createVoiceAnimation() {
		AnimationDrawable voiceAnim = new AnimationDrawable();
		voiceAnim.addFrame(resources.getDrawable(getContext(), "chat_anim_voice_3.png"), 300);
		voiceAnim.addFrame(resources.getDrawable(getContext(), "chat_anim_voice_1.png"), 300);
		voiceAnim.addFrame(resources.getDrawable(getContext(), "chat_anim_voice_2.png"), 300);

		voiceAnim.setOneShot(false);
		
		return voiceAnim;
	}
	
	@Override
	protected AnimationDrawable getVoiceAnimation(TextView view) {
		// Slot 0 must match where initViews and resetVoiceAnimation place the drawable.
		return (AnimationDrawable) view.getCompoundDrawables()[0];
	}

	@Override
	protected void resetVoiceAnimation() {
		super.resetVoiceAnimation();
		
		// AnimationDrawable.stop leaves the current frame showing, so a new drawable is built to
		// show the first frame again.
		voiceView.setCompoundDrawablesWithIntrinsicBounds(createVoiceAnimation(), null, null, null);

	}

	@Override
	protected boolean isClickDisabled() {
		// Incoming avatars stay clickable.
		return false;
	}
	
}
