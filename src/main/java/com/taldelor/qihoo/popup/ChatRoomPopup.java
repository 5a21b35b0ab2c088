/*
 * Shows a focusable chat window over the anchor view, with a chat layout and a small close button
 * pinned to the layout's right edge. The constructor sizes both from the anchor's measured size
 * and the orientation, so the anchor must already be measured; before layout its measured size is
 * 0. show() posts a PopupShowTask that places the window against the bottom of the visible frame.
 * Any dismissal except close() replaces the chat window with a new RecordPopup and DanmuPopup,
 * which are registered with PopupRegistry. close() sets a flag first so that replacement is
 * skipped.
 */
package com.taldelor.qihoo.popup;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.taldelor.api360.utils.DensityUtils;
import com.taldelor.api360.utils.Logger;
import com.taldelor.qihoo.PopupRegistry;
import com.taldelor.qihoo.ThemeResources;
import com.taldelor.qihoo.audio.ChatRoomManager;
import com.taldelor.qihoo.layout.ChatRoomLayout;
import com.taldelor.qihoo.model.Room;
import com.taldelor.qihoo.util.ViewUtils;

public class ChatRoomPopup extends PopupWindow implements PopupWindow.OnDismissListener {
	private Activity activity;

	ChatRoomLayout chatLayout;
	private ThemeResources themeResources;
	private ChatRoomManager chatRoomManager;
	/**
	 * Set only by close(); onDismiss() reads it to tell a deliberate close from any other
	 * dismissal.
	 */
	private boolean closed = false;
	/**
	 * Captured once in the constructor from the configuration at that moment and not updated
	 * afterwards.
	 */
	private boolean landscape;
	public ChatRoomPopup(Activity activity, View anchorView, ChatRoomManager chatRoomManager) {
		super(activity);
		this.activity = activity;
		this.chatRoomManager = chatRoomManager;
		this.setOnDismissListener(this);
		setAnimationStyle(android.R.style.Animation_Dialog);
		
		themeResources = new ThemeResources();
		
		chatLayout = new ChatRoomLayout(activity, chatRoomManager, this);
		// The id must exist before the close button's ALIGN_RIGHT rule refers to it.
		chatLayout.setId(ViewUtils.generateViewId());
		
		RelativeLayout rootLayout = new ChatRootLayout(this, this.activity);
		rootLayout.setFocusable(true);
		rootLayout.setFocusableInTouchMode(true);
		
	    Button view = new Button(this.activity);
	    view.setId(ViewUtils.generateViewId());
	    ViewUtils.setBubbleBackground(activity, view, themeResources.createSelector(activity, "btn_close_selected.png", "btn_close_normal.png"));
	    view.setText("×");
	    view.setTextColor(android.graphics.Color.WHITE);
	    // the 25dp button leaves no room for the "×" beside the default padding
	    view.setPadding(0, 0, 0, 0);
	    view.setOnClickListener(new CloseButtonListener(this));
	    
		// This overload gives the child the root's default layout params, and the casts in the
		// sizing code below expect those to be RelativeLayout.LayoutParams, so this add must come
		// first.
		rootLayout.addView(chatLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(DensityUtils.dp(25), DensityUtils.dp(25));
		closeParams.addRule(RelativeLayout.ALIGN_RIGHT, chatLayout.getId());
		rootLayout.addView(view, closeParams);
		
		this.setContentView(rootLayout);
		setFocusable(true);
		setOutsideTouchable(true);
		// Assigned here because the sizing code just below reads the anchor's measured size.
		this.anchorView = anchorView;
		
		Rect rect = new Rect();
		this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// rect.top is the space above the visible frame taken by the status bar; the reduced
		// height is used only in the landscape branch.
		int statusBarHeight = rect.top;
		int width = this.anchorView.getMeasuredWidth();
		int height = this.anchorView.getMeasuredHeight() - statusBarHeight;
		Logger.log("===", "befor setSize : " + width + ", " + height);
		if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
			// the chat layout takes three fifths of the width in landscape
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatLayout.getLayoutParams();
			// Example: an anchor 1920 px wide gives a layout 1152 px wide, while the popup itself
			// spans the full 1920.
			layoutParams.width = (int) (width * 3 / 5.0F);
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			chatLayout.setWidth(layoutParams.width - DensityUtils.dp(0));
			chatLayout.setHeight(height - DensityUtils.dp(0));
			chatLayout.setLayoutParams(layoutParams);
			setWidth(width);
			setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			Logger.log("===", "setSize land : " + width + ", -1");
		} else {
			landscape = false;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) chatLayout.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// Portrait sizes the layout from the width. At density 3, dp(35) is 105 px, so a 1080
			// px anchor gives a 975 px tall layout, and the layout's own height is set 105 px
			// lower again, to 870.
			layoutParams.height = width - DensityUtils.dp(35);
			chatLayout.setWidth(width);
			chatLayout.setHeight(layoutParams.height - DensityUtils.dp(35));
			chatLayout.setLayoutParams(layoutParams);
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			Logger.log("===", "setSize land : -1, -1");
		}
		
		// A non-null background lets outside touches dismiss a PopupWindow on older platform
		// versions; this transparent drawable is static and shared by every instance.
		this.setBackgroundDrawable(background);
		// The keyboard may open over the popup, and the window resizes around it, but it starts
		// hidden.
		this.setInputMethodMode(INPUT_METHOD_NEEDED);
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void dismiss() {
		// Any exception from closing the window is printed and dropped, so callers never see it.
		try {
			super.dismiss();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	View anchorView;
	public void show(){
		Logger.log("===", "show layout " + anchorView);
		Rect rect = new Rect();
		anchorView.getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;// statusBar高度
        
        int windowDisplayHeight = rect.height();
        
        int viewHeight = anchorView.getMeasuredHeight();
        
        int x = 0;
        // y puts the window's top where the anchor's top would sit if its bottom met the bottom of
        // the visible frame. With top 72, frame height 1848 and anchor height 1920, y = 72 + 1848
        // - 1920 = 0.
        int y = statusBarHeight + windowDisplayHeight - viewHeight;
        
        Logger.log("===", "showAtLocation activty" + activity);
        // Posted so placement runs on the anchor's thread after its queued work; the task only
        // moves the window if it is already showing.
        anchorView.post(new PopupShowTask(this, x, y));
		
	}
	
	@Override
	public void onDismiss() {
		chatLayout.release();
		// release() runs on every dismissal, including close(); only a dismissal not started by
		// close() goes on to bring back the record button and the danmu overlay.
		if (closed) return;
		// The current room is preferred and the world room is the fallback; with neither, nothing
		// is reopened.
		Room room = chatRoomManager.getCurrentRoom();
		if (room != null) {
			// anchorView must really be a FrameLayout here, because both popups take one.
			RecordPopup rp = new RecordPopup(activity, (FrameLayout)anchorView, chatRoomManager);
			rp.show();
			DanmuPopup d = new DanmuPopup(activity, (FrameLayout)anchorView);
			// Called after rp.show() has posted its show task and before the registry holds either
			// popup.
			onRecordPopupCreated(rp);
			d.show();
			PopupRegistry.getInstance().add(rp);
			PopupRegistry.getInstance().add(d);
		} else {
			room = chatRoomManager.getWorldRoom();
			if (room != null){
				RecordPopup rp = new RecordPopup(activity, (FrameLayout)anchorView, chatRoomManager);
				rp.show();
				DanmuPopup d = new DanmuPopup(activity, (FrameLayout)anchorView);
				onRecordPopupCreated(rp);
				d.show();
				PopupRegistry.getInstance().add(rp);
				PopupRegistry.getInstance().add(d);
			}
		}
	}
	
	/**
	 * Empty hook, called with each RecordPopup that onDismiss() creates; a subclass can override
	 * it.
	 */
	public void onRecordPopupCreated(RecordPopup rp){
		
	}
	
	private static ColorDrawable background = new ColorDrawable(android.graphics.Color.TRANSPARENT);
	
	public void close(){
		// closed is set before dismiss() so the onDismiss() callback it triggers skips reopening
		// the popups; exit() reaches the chat layout before the release() that onDismiss()
		// performs.
		closed = true;
		chatLayout.exit();
		this.dismiss();
	}
	

	public boolean isLandscape(){
		return landscape;
	}
}
