/*
 * Runnable that PageHotspotsView posts with a delay. When it runs, it starts the zoom animation on
 * the owner's cropView and then makes that view visible.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.view.View;

import jp.co.velralio.tamago.clicker.view.animation.PointZoomAnimation;

final class AnimationStarter implements Runnable {
	private final PointZoomAnimation animation;
	final PageHotspotsView owner;

	AnimationStarter(final PageHotspotsView owner, final PointZoomAnimation animation) {
		this.owner = owner;
		this.animation = animation;
	}

	@Override
	public final void run() {
		this.owner.cropView.startAnimation(this.animation);
		this.owner.cropView.setVisibility(View.VISIBLE);
	}
}
