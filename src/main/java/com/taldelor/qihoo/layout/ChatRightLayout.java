/*
 * Builds the outgoing-message row, mirroring the incoming one: the avatar pinned right under the
 * time header, the name to its left, and a relative container holding text and voice bubbles
 * aligned to its right edge. Send and read state views sit left of the text and voice bubbles,
 * aligned to their bottoms, and setMessage toggles them by status. No media view is created, so
 * mediaView stays null and setMessage's rich-text branch never runs here. The voice animation sits
 * in the right compound slot, and avatar clicks are disabled.
 */
package com.taldelor.qihoo.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldelor.api360.utils.AvatarView;
import com.taldelor.api360.utils.DensityUtils;
import com.taldelor.qihoo.ThemeResources;
import com.taldelor.qihoo.audio.ChatRoomManager;
import com.taldelor.qihoo.util.ViewUtils;
import com.taldelor.qihoo.view.MessageStateView;

public class ChatRightLayout extends ChatLayout {

	public ChatRightLayout(Context context, ThemeResources resources, ChatRoomLayout chat, ChatRoomManager manager) {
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
		timeView.setGravity(Gravity.CENTER);
		addView(timeView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		avatarView = new AvatarView(context);
		avatarView.setId(ViewUtils.generateViewId());
		avatarView.setDefaultImage(resources.getDefaultDrawable(getContext(), "default.png"));
		// Pinned right, 10 dp from the edge; the name and the body container are placed left of it
		// by id.
		LayoutParams params = new LayoutParams(avatarSize, avatarSize);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.BELOW, timeView.getId());
		params.rightMargin = DensityUtils.dp(10);
		params.topMargin = DensityUtils.dp(5);
		addView(avatarView, params);

		nameView = new TextView(getContext());
		nameView.setId(ViewUtils.generateViewId());
		nameView.setGravity(Gravity.RIGHT | Gravity.TOP);
		nameView.setTextColor(defaultTextColor);
		nameView.setTextSize(14);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, avatarView.getId());
		params.addRule(RelativeLayout.BELOW, timeView.getId());
		params.rightMargin = DensityUtils.dp(10);
		addView(nameView, params);

		// A RelativeLayout, so the state views can be placed against the bubbles by id. The left
		// margin of 40 dp limits how far the body can spread.
		RelativeLayout layout = new RelativeLayout(getContext());
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, avatarView.getId());
		params.addRule(RelativeLayout.BELOW, nameView.getId());
		params.rightMargin = DensityUtils.dp(5);
		params.leftMargin = DensityUtils.dp(40);
        addView(layout, params);

		textView = new TextView(getContext());
		// The bubbles need ids because the state views are positioned relative to them.
		textView.setId(ViewUtils.generateViewId());
		textView.setHorizontallyScrolling(false);
		textView.setVerticalScrollBarEnabled(false);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setMaxWidth(chat.getWidth() - (avatarSize << 1) - DensityUtils.dp(35));
		// White text on the outgoing bubble.
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		
		voiceView = new TextView(getContext());
		voiceView.setId(ViewUtils.generateViewId());
		voiceView.setHorizontallyScrolling(false);
		voiceView.setVerticalScrollBarEnabled(false);
		voiceView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		voiceView.setTextColor(Color.WHITE);
		voiceView.setMaxWidth(chat.getWidth() - (avatarSize << 1) - DensityUtils.dp(35));
		voiceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Both bubbles align right, so they stay on the avatar side whatever their width.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		layout.addView(textView, params);
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		layout.addView(voiceView, params);
		
		sendStateView = new MessageStateView(getContext());
		sendStateView.setId(ViewUtils.generateViewId());
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Left of the text bubble and bottom-aligned with it. setMessage shows it only for text
		// messages whose status is neither LOADING nor SUCCESS.
		params.addRule(RelativeLayout.LEFT_OF, textView.getId());
		params.addRule(RelativeLayout.ALIGN_BOTTOM, textView.getId());
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		layout.addView(sendStateView, params);
		
		readStateView = new MessageStateView(getContext());
		readStateView.setId(ViewUtils.generateViewId());
		
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Same placement against the voice bubble; setMessage shows it only for voice messages
		// with a status other than LOADING and SUCCESS.
		params.addRule(RelativeLayout.LEFT_OF, voiceView.getId());
		params.addRule(RelativeLayout.ALIGN_BOTTOM, voiceView.getId());
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		layout.addView(readStateView, params);

		reportView = new TextView(getContext());
		reportView.setText("举报");
		reportView.setTextColor(Color.WHITE);
		reportView.setSingleLine();

		resources.getDrawable(getContext(), "bg_danmu.9.png");

		// Hidden until setMessage binds a voice message.
		voiceView.setVisibility(View.GONE);
		
        NinePatchDrawable bg = (NinePatchDrawable) resources.getDrawable(context, "bg_chat_text_right.9.png");
        ViewUtils.setBubbleBackground(getContext(), textView, bg);

		// Added after the bubble background is applied, on top of the padding it left.
		textView.setPadding(textView.getPaddingLeft() + DensityUtils.dp(5),
				textView.getPaddingTop(),
				textView.getPaddingRight() + DensityUtils.dp(5),
				textView.getPaddingBottom());

		NinePatchDrawable bg1 = (NinePatchDrawable) resources.getDrawable(context, "bg_chat_text_right.9.png");
        ViewUtils.setBubbleBackground(getContext(), voiceView, bg1);

		voiceView.setPadding(voiceView.getPaddingLeft() + DensityUtils.dp(5),
				voiceView.getPaddingTop(),
				voiceView.getPaddingRight() + DensityUtils.dp(5),
				voiceView.getPaddingBottom());;

		// Slot 2 is the right side, which getVoiceAnimation reads back.
		voiceView.setCompoundDrawablesWithIntrinsicBounds(null, null, createVoiceAnimation(), null);
	}
	
	/**
	 * White icon frames to match the white text: three 300 ms frames, looping.
	 */
	private AnimationDrawable createVoiceAnimation() {
		AnimationDrawable voiceAnim = new AnimationDrawable();
		voiceAnim.addFrame(resources.getDrawable(getContext(), "chat_anim_voice_white_3.png"), 300);
		voiceAnim.addFrame(resources.getDrawable(getContext(), "chat_anim_voice_white_1.png"), 300);
		voiceAnim.addFrame(resources.getDrawable(getContext(), "chat_anim_voice_white_2.png"), 300);
		
		voiceAnim.setOneShot(false);
		
		return voiceAnim;
	}
	
	@Override
	protected AnimationDrawable getVoiceAnimation(TextView view) {
		// Slot 2 must match where initViews and resetVoiceAnimation place the drawable.
		return (AnimationDrawable) view.getCompoundDrawables()[2];
	}

	@Override
	protected void resetVoiceAnimation() {
		super.resetVoiceAnimation();
		
		// A new drawable is built because stop() leaves the last shown frame in place.
		voiceView.setCompoundDrawablesWithIntrinsicBounds(null, null, createVoiceAnimation(), null);
	}

	@Override
	protected boolean isClickDisabled() {
		// setMessage removes the avatar click listener for these rows.
		return true;
	}
	
	
}
