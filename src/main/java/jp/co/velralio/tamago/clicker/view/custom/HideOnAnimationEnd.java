/*
 * Animation listener that makes one chosen view invisible when an animation ends. setTarget picks
 * the view, and the start and repeat callbacks do nothing.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

public final class HideOnAnimationEnd implements Animation.AnimationListener {
	/**
	 * Held weakly so this listener does not keep the view alive. It is null until setTarget runs,
	 * and in that case onAnimationEnd does nothing.
	 */
	private WeakReference<View> targetView;
	final BookmarksListView listView;

	public HideOnAnimationEnd(BookmarksListView listView) {
		super();
		this.listView = listView;
		this.targetView = null;
	}

	public final void setTarget(View v) {
		this.targetView = new WeakReference<View>(v);
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		if (this.targetView != null) {
			View target = targetView.get();

			if (target != null) {
				target.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}
}
