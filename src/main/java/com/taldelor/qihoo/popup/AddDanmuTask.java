package com.taldelor.qihoo.popup;

import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;

import com.taldelor.qihoo.view.NormalDanmu;

/**
 * Puts a danmu item at the bottom of the column and takes it away when its animation ends. An
 * item arriving while others still show gets the shorter run; past MAX_ITEMS the oldest leaves
 * at once with the exit animation.
 */
final class AddDanmuTask implements Runnable {
	private static final int MAX_ITEMS = 4;

	private final DanmuPopup popup;
	private final NormalDanmu danmu;

	AddDanmuTask(DanmuPopup popup, NormalDanmu danmu) {
		this.popup = popup;
		this.danmu = danmu;
	}

	@Override
	public final void run() {
		final LinearLayout column = popup.container;
		// child 0 is the blank header
		boolean busy = column.getChildCount() > 1;
		if (column.getChildCount() > MAX_ITEMS) {
			View oldest = column.getChildAt(1);
			oldest.startAnimation(DanmuPopup.createExitAnimation(popup));
			column.postDelayed(new Remover(column, oldest), 300);
		}
		AnimationSet show = busy ? DanmuPopup.createShortShowAnimation(popup) : DanmuPopup.createLongShowAnimation(popup);
		column.addView(danmu, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		danmu.startAnimation(show);
		column.postDelayed(new Remover(column, danmu), show.computeDurationHint());
	}

	private static final class Remover implements Runnable {
		private final LinearLayout column;
		private final View item;

		Remover(LinearLayout column, View item) {
			this.column = column;
			this.item = item;
		}

		@Override
		public void run() {
			item.clearAnimation();
			column.removeView(item);
		}
	}
}
