/*
 * Displays comment items in a 300dp-wide column on the right of the anchor. The window never takes
 * touch or focus, so the screen beneath stays usable. Setup, showing, adding an item and closing
 * are each posted to the anchor as separate tasks. dismiss() is overridden to do nothing, so
 * generic dismiss calls leave this overlay up and only closeWindow() closes it. The static
 * factories build the animations for an item entering, staying and leaving.
 */
package com.taldelor.qihoo.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.taldelor.api360.utils.DensityUtils;
import com.taldelor.qihoo.ThemeResources;
import com.taldelor.qihoo.util.TextFormatter;
import com.taldelor.qihoo.view.NormalDanmu;

public class DanmuPopup extends PopupWindow implements PopupWindow.OnDismissListener {
	LinearLayout container;
	Activity activity;
	
	View anchorView;
	
	public DanmuPopup(Activity activity, FrameLayout anchorView){
		super(activity);
		this.activity = activity;
		setOnDismissListener(this);
		new ThemeResources();
		
		// Not being touchable lets every touch pass through to the window below.
		setTouchable(false);
		setOutsideTouchable(false);
		setFocusable(false);
		
		RelativeLayout view = new RelativeLayout(this.activity);
		container = new LinearLayout(this.activity);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setAnimationCacheEnabled(false);
		container.setDrawingCacheEnabled(false);
		container.setGravity(Gravity.RIGHT);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtils.dp(300), RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		view.addView(container, params);
		this.setContentView(view);
		
		View view2 = new View(this.activity);
		// A blank first child in the column, 10 px wide and 30dp tall.
		container.addView(view2, 10, DensityUtils.dp(30));
		// Right padding keeps items 10dp in from the column's right edge.
		container.setPadding(0, 0, DensityUtils.dp(10), 0);
		
		this.anchorView = anchorView;
		
		anchorView.post(new DanmuPopupInitTask(this));
		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	/**
	 * Empty, so a dismiss() call leaves the overlay showing.
	 */
	@Override
	public void dismiss() {
	}
	
	public void show(){
		Rect rect = new Rect();
		anchorView .getWindowVisibleDisplayFrame(rect);
        int x = 0;
        int y = DensityUtils.dp(20);
        anchorView.post(new DanmuPopupShowTask(this, x, y));
	}
	
	@Override
	public void onDismiss() {
		
	}
	
	public void close(){
		anchorView.post(new DanmuPopupCloseTask(this));
	}
	
	/**
	 * The item view and its formatted text are built on the calling thread; only attaching the
	 * item to the window is posted.
	 */
	public void addDanmu(CharSequence content){
		final NormalDanmu nd = new NormalDanmu(activity);
		nd.getTextView().setText(TextFormatter.format(activity, content));
		anchorView.post(new AddDanmuTask(this, nd));
	}
	
	// dismiss() is a no-op, so the window is closed through here
	static void closeWindow(DanmuPopup popup) {
		popup.superDismiss();
	}
	
	/**
	 * Exit over 300 ms: the item slides down by its own height while fading out, with both parts
	 * sharing the set's accelerating interpolator.
	 */
	static AnimationSet createExitAnimation(DanmuPopup popup) {
		AnimationSet set = new AnimationSet(true);
		TranslateAnimation slideOut = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
		set.addAnimation(slideOut);
		set.addAnimation(fadeOut);
		set.setInterpolator(new AccelerateInterpolator());
		set.setDuration(300);
		return set;
	}
	
	/**
	 * Total timeline of 3600 ms: from 0 to 300 it slides down from one own height above into place
	 * while fading in, from 300 to 3300 it holds, and from 3300 to 3600 it slides down by its
	 * height and fades out.
	 */
	static AnimationSet createLongShowAnimation(DanmuPopup popup) {
		AnimationSet set = new AnimationSet(true);
		AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
		fadeIn.setDuration(300);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		TranslateAnimation slideIn = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F,
				Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		slideIn.setDuration(300);
		slideIn.setInterpolator(new DecelerateInterpolator());
		set.addAnimation(slideIn);
		set.addAnimation(fadeIn);
		// keeps the item in place between sliding in and sliding out
		TranslateAnimation hold = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		hold.setDuration(3000);
		hold.setStartOffset(300);
		set.addAnimation(hold);
		TranslateAnimation slideOut = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
		slideOut.setDuration(300);
		slideOut.setStartOffset(3300);
		slideOut.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(slideOut);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
		fadeOut.setDuration(300);
		fadeOut.setStartOffset(3300);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(fadeOut);
		return set;
	}
	
	/**
	 * Shorter 2600 ms version: from 0 to 300 it slides in without a fade, from 300 to 2300 it
	 * holds, and a nested set from 2300 to 2600 slides down and fades out; the nested set's 300 ms
	 * duration is passed on to both of its children.
	 */
	static AnimationSet createShortShowAnimation(DanmuPopup popup) {
		AnimationSet set = new AnimationSet(true);
		TranslateAnimation slideIn = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F,
				Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		set.addAnimation(slideIn);
		slideIn.setStartOffset(0);
		slideIn.setDuration(300);
		TranslateAnimation hold = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		hold.setStartOffset(300);
		hold.setDuration(2000);
		set.addAnimation(hold);
		AnimationSet exitSet = new AnimationSet(true);
		TranslateAnimation slideOut = new TranslateAnimation(Animation.ABSOLUTE, 0.0F, Animation.ABSOLUTE, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
		AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
		exitSet.addAnimation(slideOut);
		exitSet.addAnimation(fadeOut);
		exitSet.setInterpolator(new AccelerateInterpolator());
		exitSet.setDuration(300);
		exitSet.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(exitSet);
		exitSet.setStartOffset(2300);
		return set;
	}
	
	/**
	 * Private, so outside code reaches the real close only through closeWindow().
	 */
	private void superDismiss() {
		super.dismiss();
	}
}
