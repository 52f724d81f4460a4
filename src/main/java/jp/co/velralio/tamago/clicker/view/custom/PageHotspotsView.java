/*
 * Custom ViewGroup that shows a page's preview bitmap, lays a button over each hotspot that has
 * links, and adds a links panel for the selected hotspot. populateViews rebuilds every child,
 * crops the first hotspot's area into cropView, and shows an error dialog when no hotspot has
 * links. layoutState is reset to 1 there and incremented on each onLayout, so only the pass that
 * reaches 2 posts the zoom animation. The start of that animation hides the selected button and
 * blocks clicks. Its end removes cropView, shows and animates the panel and enables clicks, after
 * which button taps move the highlight.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.view.animation.PointZoomAnimation;

public final class PageHotspotsView extends ViewGroup implements View.OnClickListener, Animation.AnimationListener {

	/**
	 * Child that shows the preview; its scales and scaled rects map hotspot rects into view
	 * coordinates.
	 */
	BmpImageView bitmapView = null;
	/**
	 * One button for each hotspot that has links, tagged with that hotspot's id; it is emptied and
	 * its buttons are removed on every rebuild.
	 */
	List<Button> hotspotButtons = new ArrayList<Button>();
	HotspotLinksView linksView = null;
	Page page;

	/**
	 * Crop of the first hotspot's area from the preview bitmap. It is recycled before each new
	 * crop and in releaseBitmaps, and it stays null if createBitmap throws.
	 */
	Bitmap cropBitmap = null;

	ImageView cropView = null;
	/**
	 * Set in populateViews to the first hotspot's button; the zoom animation hides it at the start
	 * and shows it again at the end.
	 */
	Button selectedButton = null;
	ImageButton showHideButton = null;
	int recogPointSize;

	/**
	 * Pixels added to the preview's scaled top edge to get the links panel's preferred Y.
	 */
	int preferredSizeMargin;
	/**
	 * Set from the bounds in onLayout. Every child is measured at this size, so before the first
	 * layout children are measured at 0 by 0.
	 */
	int width = 0;
	int height = 0;
	/**
	 * -1 means no hotspot is selected; each rebuild resets it to -1.
	 */
	int selectedHotspotId = -1;
	/**
	 * False until the zoom animation ends; it gates onClick and updateShowHideButton.
	 */
	boolean clickable = false;

	/**
	 * Example: populateViews sets 1, the first onLayout makes it 2 and posts the zoom, and a later
	 * onLayout makes it 3, which starts nothing.
	 */
	int layoutState;
	AdapterView.OnItemClickListener itemClickListener;

	OnActionClickListener actionClickListener;

	/**
	 * Page is still null here, so populateViews only clears children and runs a layout.
	 */
	public PageHotspotsView(final Context context) {
		super(context);

		loadDimensions();
		populateViews();
	}

	public PageHotspotsView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		loadDimensions();
		populateViews();
	}

	public PageHotspotsView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		loadDimensions();
		populateViews();

	}

	/**
	 * Skipped in the layout editor. Otherwise the context is cast to Activity, so creating this
	 * view with any other context throws ClassCastException.
	 */
	private void loadDimensions() {
		if (!isInEditMode()) {

			final Resources resources = ((Activity) getContext()).getResources();
			this.recogPointSize = resources.getDimensionPixelSize(AppUtils.getDimenId(getContext(),
			        "zclicker_page_display_recogpoint_size"));
			this.preferredSizeMargin = resources.getDimensionPixelSize(AppUtils.getDimenId(getContext(),
			        "zclicker_page_display_preferred_size_margin"));
		}
	}

	/**
	 * Recycles the preview and the crop. cropBitmap is nulled, so a second call leaves it alone.
	 */
	public final void releaseBitmaps() {
		if (this.bitmapView != null) {
			this.bitmapView.recycleBitmap();
		}
		if (this.cropBitmap != null) {
			this.cropBitmap.recycle();
			this.cropBitmap = null;
		}
	}

	public final void setPage(final Page page) {
		this.setPage(page, null, null);
	}

	/**
	 * Stores the page and listeners, then rebuilds every child; a null page leaves the view empty.
	 */
	public final void setPage(final Page page, final AdapterView.OnItemClickListener itemClickListener,
	        final OnActionClickListener actionClickListener) {
		this.page = page;
		this.itemClickListener = itemClickListener;
		this.actionClickListener = actionClickListener;
		populateViews();
	}

	private void populateViews() {
		// Old children are removed first, so repeated calls do not stack views on top of each
		// other.
		if (this.bitmapView != null) {
			this.removeView(this.bitmapView);
		}
		for (final View v : this.hotspotButtons) {
			removeView(v);
		}
		this.hotspotButtons.clear();
		this.selectedHotspotId = -1;
		if (this.linksView != null) {
			this.removeView(this.linksView);
			this.linksView = null;
		}
		if (this.cropView != null) {
			this.removeView(this.cropView);
			this.cropView = null;
		}

		if (this.page != null) {
			this.bitmapView = new BmpImageView(getContext());

			// The preview is scaled to the page width. A null, empty or non-numeric value leaves it
			// at 0, the natural size.
			int pageWidth = 0;
			try {
				pageWidth = Integer.parseInt(this.page.getWidth());
			} catch (final NumberFormatException e) {
			}

			this.bitmapView.setBitmap(this.page.getPreview(), pageWidth);
			this.bitmapView.setMargin(true);
			this.bitmapView.setScaleType(ScaleMode.FIT_XY);

			this.addView(this.bitmapView);

			this.page.updateStates();

			for (final Hotspot hotspot : this.page.getHotspots()) {

				// Only hotspots with links get a button. The tag holds the hotspot id, which
				// findViewWithTag and layoutChildren later use for lookups.
				if (hotspot.hasLinks()) {
					final Button button = new Button(this.getContext());
					button.setTag(hotspot.getId());
					button.setBackgroundResource(AppUtils.getDrawableId(getContext(),
					        "zclicker_selector_hotspot_states"));
					button.setOnClickListener(this);
					addView(button);
					this.hotspotButtons.add(button);
				}
			}

			// The links panel and the crop are created only when at least one button exists.
			if (this.hotspotButtons.isEmpty() == false) {
				this.linksView = new HotspotLinksView(getContext());
				this.linksView.setOnItemClickListener(this.itemClickListener);
				this.linksView.setOnActionClickListener(actionClickListener);
				this.linksView.setVisibility(View.INVISIBLE);
				addView(this.linksView);

				final Hotspot firstHotspot = this.page.findHotspotAt();
				for (final Button b : this.hotspotButtons) {
					// Tags are boxed Integers, so equals compares the values. If no button
					// matches, nothing is highlighted and selectedButton keeps its old value.
					if (b.getTag().equals(firstHotspot.getId())) {
						this.selectedButton = b;
						this.highlightHotspot(firstHotspot.getId(), false);
						break;
					}
				}
				// Create bitmap objects required for fade-zoom animation.
				if (this.cropBitmap != null) {
					this.cropBitmap.recycle();
					this.cropBitmap = null;
				}
				// unscale true gives bitmap pixels clamped to the bitmap size, so the crop stays
				// inside the bitmap.
				final Rect r = new Rect(firstHotspot.getRect());
				scaleRect(r, true);
				// A failure such as a null bitmap or an empty rect is swallowed, which leaves
				// cropBitmap null so cropView shows nothing.
				try {
					this.cropBitmap = Bitmap.createBitmap(bitmapView.getBitmap(), r.left, r.top, r.width(), r.height());
				} catch (final Exception e) {
				}

				this.cropView = new ImageView(getContext());
				this.cropView.setImageBitmap(this.cropBitmap);
				this.cropView.setScaleType(ImageView.ScaleType.FIT_XY);
				this.cropView.setVisibility(View.INVISIBLE);

				this.addView(this.cropView);

			} else {

				// The message depends on the page: an unflagged page gets the generic one, and a
				// flagged page gets one of two depending on whether it has a capture location.
				if (!this.page.isFlagged()) {
					AppUtils.showOkDialog(
					        getContext(),
					        (DialogInterface.OnClickListener) null,
					        getContext().getString(
					                AppUtils.getStringId(getContext(),
					                        "zclicker_ids_err_msg_page_hotspots_no_links_generic")));
				} else {
					if (this.page.hasCaptureLocation()) {
						AppUtils.showOkDialog(
						        getContext(),
						        (DialogInterface.OnClickListener) null,
						        getContext().getString(
						                AppUtils.getStringId(getContext(),
						                        "zclicker_ids_err_msg_hasgps_no_matched_links")));
					} else {
						AppUtils.showOkDialog(
						        getContext(),
						        (DialogInterface.OnClickListener) null,
						        getContext().getString(
						                AppUtils.getStringId(getContext(),
						                        "zclicker_ids_err_msg_nogps_with_nearinfo_links_android")));
					}
				}
			}
		}

		// Resetting to 1 makes the next onLayout reach 2 and start the zoom. layoutChildren runs
		// now with the last known width and height.
		this.layoutState = 1;
		this.layoutChildren();
	}

	public final int getSelectedHotspotId() {
		return this.selectedHotspotId;
	}

	/**
	 * Highlights without animation and has the same preconditions as highlightHotspot.
	 */
	public final void selectHotspot(final Integer hotspotId) {
		this.highlightHotspot(hotspotId, false);
	}

	/**
	 * selectedHotspotId is -1 when nothing is selected. A
	 * button tagged with hotspotId and a linksView must exist.
	 */
	private void highlightHotspot(final Integer hotspotId, final boolean animate) {

		// Resets the previous button to its normal states. Example: selecting 5 and then 7 sets
		// button 5 back to normal, marks button 7 as selected and shows hotspot 7 in the panel.
		if (this.selectedHotspotId != -1) {
			((Button) this.findViewWithTag(this.selectedHotspotId)).setBackgroundResource(AppUtils.getDrawableId(
			        getContext(), "zclicker_selector_hotspot_states"));
		}
		this.selectedHotspotId = hotspotId;
		((Button) this.findViewWithTag(this.selectedHotspotId)).setBackgroundResource(AppUtils.getDrawableId(getContext(),
		        "zclicker_selector_hotspot_selected_states"));

		this.linksView.setHotspot(this.page.findHotspotById(this.selectedHotspotId));

		if (animate) {
			this.linksView.animateAllIn();
		}
	}

	/**
	 * True when there is no panel or the panel is empty.
	 */
	public final boolean isLinksCollapsed() {
		return this.linksView == null ? true : this.linksView.isEmpty();
	}

	/**
	 * Does nothing without a panel or button, or before clicks are enabled. With collapse true it
	 * only sets the collapse icon. Otherwise it toggles: a collapsed panel is expanded and gets
	 * the collapse icon, and an expanded one is collapsed and gets the expand icon.
	 */
	public final void updateShowHideButton(final ImageButton showHideBtn, final boolean collapse) {
		if ((this.linksView == null) || (showHideBtn == null)) {
			return;
		}
		if (!this.clickable) {
			return;
		}

		if (collapse) {
			showHideBtn.setBackgroundResource(AppUtils.getDrawableId(getContext(),
			        "zclicker_selector_btn_collapse_states"));
			showHideBtn.setImageResource(AppUtils.getDrawableId(getContext(),
			        "zclicker_selector_btn_collapse_states"));
		} else {
			if (this.linksView.isCollapsed()) {
				showHideBtn.setBackgroundResource(AppUtils.getDrawableId(getContext(),
				        "zclicker_selector_btn_collapse_states"));
				showHideBtn.setImageResource(AppUtils.getDrawableId(getContext(),
				        "zclicker_selector_btn_collapse_states"));
				this.linksView.expandAll();
			} else {
				showHideBtn.setBackgroundResource(AppUtils.getDrawableId(getContext(),
				        "zclicker_selector_btn_expand_states"));
				showHideBtn.setImageResource(AppUtils.getDrawableId(getContext(),
				        "zclicker_selector_btn_expand_states"));
				this.linksView.collapseAll();
			}
		}
	}

	/**
	 * The button is stored only when a panel exists, so this must be called after setPage with a
	 * page that has linked hotspots.
	 */
	public final void setShowHideButton(final ImageButton imgBtn) {
		if (this.linksView != null) {
			this.showHideButton = imgBtn;
			this.linksView.setShowHideButton(imgBtn);
		}
	}

	private void layoutChildren() {
		if (!this.isInEditMode()) {
			if (this.bitmapView != null) {
				this.bitmapView.layout(0, 0, this.width, this.height);
			}

			for (int i = 0; i < this.hotspotButtons.size(); i++) {
				final Button b = this.hotspotButtons.get(i);
				final Integer tag = (Integer) b.getTag();
				// Buttons exist only when a page was set, so page is non-null here.
				final Hotspot h = this.page.findHotspotById(tag);

				final Rect r = this.bitmapView.getScaledRect(h.getRect());
				b.layout(r.left, r.top, r.right, r.bottom);
			}

			if (this.linksView != null) {
				final Point origin = this.bitmapView.getScaledOrigin();
				// Example: a scaled origin y of 40 with a margin of 12 gives a preferred Y of 52.
				this.linksView.setPreferredY(origin.y + this.preferredSizeMargin);
				this.linksView.layout(0, 0, this.width, this.height);
			}

			// The crop is laid over the first hotspot's scaled rect and zooms toward the preview's
			// scroll center. It starts 150 ms later on this thread's Handler, so the view has been
			// laid out by then.
			if ((this.cropView != null) && (this.layoutState == 2)) {
				final Hotspot h = this.page.findHotspotAt();

				Rect r = this.bitmapView.getScaledRect(h.getRect());
				this.cropView.layout(r.left, r.top, r.right, r.bottom);
				final Point center = this.bitmapView.getScrollCenter();
				final PointZoomAnimation animation = new PointZoomAnimation(r, center);
				animation.setAnimationListener(this);
				new Handler().postDelayed(new AnimationStarter(this, animation), 150);
			}
		}
	}

	/**
	 * Every child is measured exactly at the last laid-out size, whatever the incoming specs say.
	 * This view's own size comes from the default onMeasure.
	 */
	@Override
	protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(this.width, MeasureSpec.EXACTLY);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY);

		for (int i = 0; i < this.getChildCount(); i++) {
			final View child = this.getChildAt(i);
			child.measure(childWidthSpec, childHeightSpec);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected final void onLayout(final boolean changed, final int left, final int top, final int right,
	        final int bottom) {
		// Records the size, advances layoutState and lays out the children again.
		this.width = right - left;
		this.height = bottom - top;

		this.layoutState++;
		this.layoutChildren();
	}

	@Override
	public final void onClick(final View v) {
		// Only hotspot buttons register this listener. Taps are ignored until the zoom ends, and
		// running panel animations are cancelled before the highlight moves with animation.
		if (v instanceof Button) {
			if (this.clickable) {
				this.linksView.cancelAnimations();
				this.highlightHotspot((Integer) v.getTag(), true);
				this.updateShowHideButton(this.showHideButton, true);
			}
		}
	}

	/**
	 * Changes rect in place and leaves it untouched when there is no bitmap. Left and top are
	 * raised to at least 1 and all edges are multiplied by the scales; only right and bottom are
	 * then clamped. Example: (0,10,50,60) with a scale of 2 gives (2,20,100,120), and a bitmap 80
	 * wide sets right to 80.
	 */
	private void scaleRect(final Rect rect, final boolean unscale) {
		final Bitmap bitmap = this.bitmapView.getBitmap();
		if (bitmap == null) {
			return;
		}

		rect.left = rect.left > 0 ? rect.left : 1;
		rect.top = rect.top > 0 ? rect.top : 1;

		rect.left *= this.bitmapView.getHorizontalScale(unscale);
		rect.right *= this.bitmapView.getHorizontalScale(unscale);
		rect.top *= this.bitmapView.getVerticalScale(unscale);
		rect.bottom *= this.bitmapView.getVerticalScale(unscale);

		if (bitmap.getWidth() < rect.right) {
			rect.right = bitmap.getWidth();
		}
		if (bitmap.getHeight() < rect.bottom) {
			rect.bottom = bitmap.getHeight();
		}
	}

	/**
	 * Shows the button that was under the crop, removes the crop view, then shows and animates the
	 * links panel and enables clicks.
	 */
	@Override
	public final void onAnimationEnd(final Animation animation) {
		this.selectedButton.setVisibility(View.VISIBLE);
		this.removeView(this.cropView);
		this.cropView.destroyDrawingCache();
		this.linksView.setVisibility(View.VISIBLE);
		this.linksView.animateAllIn();
		this.clickable = true;
	}

	@Override
	public final void onAnimationRepeat(final Animation animation) {
	}

	@Override
	public final void onAnimationStart(final Animation animation) {
		// Hides the button under the crop and blocks clicks while the zoom runs.
		this.selectedButton.setVisibility(View.INVISIBLE);
		this.clickable = false;
	}
}
