/*
 * Shows a hotspot's supported links as a vertical stack of bars pinned to the right edge, each
 * either expanded to the full item width or retracted so only a strip of it shows.
 * rebuildLinkViews inflates one child per kept link, and onLayout recomputes the sizes from
 * resources and the view's own width before updating the scroll bounds and positioning the
 * children. layoutItems is rerun whenever the expanded states or the scroll offset change.
 * Horizontal drags seen in onInterceptTouchEvent retract or extend bars with staggered slide
 * animations, and vertical drags scroll the stack when it is taller than the view. Presses on bar
 * titles and action buttons are forwarded to the two listeners.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.touch.TouchTracker;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;

/**
 * リンク情報エリア
 */
public final class HotspotLinksView extends ViewGroup implements View.OnClickListener, View.OnTouchListener {

	int itemWidth;
	int retractedWidth;
	int textMarginLeft;
	int textMarginRight;
	int itemHeight;
	int linkSpacing;
	Hotspot hotspot;
	AdapterView.OnItemClickListener onItemClickListener;
	OnActionClickListener actionClickListener;
	/**
	 * Base delay in milliseconds between the starts of successive staggered slide animations.
	 */
	int animationStagger = 25;
	/**
	 * Fractions of retractedWidth and itemHeight used to size and place the GPS indicator in
	 * layoutItems.
	 */
	double gpsScale = 0.5;
	double gpsMarginScale = 0.55;
	/**
	 * Expanded (true) or retracted (false) flag, looked up by bar position; an absent key reads as
	 * retracted in getItemWidth.
	 */
	SparseBooleanArray expandedStates = new SparseBooleanArray();
	ImageButton showHideButton = null;
	/**
	 * Inflated bars in display order; positions in this list are what getItemTop, indexAt and the
	 * animations use.
	 */
	List<View> linkViews = new ArrayList<View>();
	int viewWidth = 0;
	int viewHeight = 0;
	/**
	 * Upper bound for firstItemTop in pixels; -1 leaves the stack vertically centred.
	 */
	int preferredY = -1;
	int firstItemTop = 0;
	/**
	 * Kept within 0..maxScrollOffset by the touch handling and subtracted from every bar's top.
	 */
	int scrollOffset = 0;
	int maxScrollOffset = 0;
	boolean scrollable = false;
	TouchTracker touchTracker = new TouchTracker();
	/**
	 * Position of the bar the current gesture started on, or -1 when none is tracked.
	 */
	int pressedIndex = -1;
	/**
	 * Horizontal drag distance, half of retractedWidth, that a gesture must exceed to retract or
	 * extend a bar.
	 */
	int dragThreshold;

	/**
	 * コンストラクター
	 * 
	 * @param context -:Context
	 */
	public HotspotLinksView(Context context) {
		super(context);

		// Sizes are loaded before building so the first layoutItems call has scaled dimensions;
		// viewWidth is still 0 here, so onLayout loads them again.
		loadDimensions();
		rebuildLinkViews();
	}

	/**
	 * コンストラクター
	 * 
	 * @param context -:Context
	 * @param attrs -:AttributeSet
	 */
	public HotspotLinksView(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadDimensions();
		rebuildLinkViews();
	}

	/**
	 * コンストラクター
	 * 
	 * @param context -:Context
	 * @param attrs -:AttributeSet
	 * @param defStyle -:int
	 */
	public HotspotLinksView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		loadDimensions();
		rebuildLinkViews();
	}

	/**
	 * Hotspot設定.
	 * 
	 * @param hotspot -:Hotspot
	 */
	public final void setHotspot(Hotspot hotspot) {
		this.hotspot = hotspot;
		// Replacing the hotspot discards all bars, expanded states and the touch tracking in
		// progress.
		rebuildLinkViews();
	}

	/**
	 * 表示位置設定.
	 * 
	 * @param preferredY -:int
	 */
	public final void setPreferredY(int preferredY) {
		// Only read by updateScrollBounds, so it takes effect on the next layout or rebuild.
		this.preferredY = preferredY;
	}

	/**
	 * リンクアイテムクリックリスナー設定.
	 * 
	 * @param onItemClickListener -:OnItemClickListener
	 */
	public final void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * アクションクリックリスナー設定.
	 * 
	 * @param actionClickListener -:OnActionClickListener
	 */
	public final void setOnActionClickListener(OnActionClickListener actionClickListener) {
		this.actionClickListener = actionClickListener;
	}

	/**
	 * リソースからデータを読出し.
	 */
	private void loadDimensions() {
		// In the layout editor no resources are read and all sizes stay 0; outside it the context
		// must be an Activity because of the cast below.
		if (!isInEditMode()) {
			Resources res = ((Activity) getContext()).getResources();
			Drawable bar = res.getDrawable(AppUtils.getDrawableId(getContext(), "zclicker_link_bar_email"));
			int barWidth = res.getDimensionPixelSize(AppUtils.getDimenId(getContext(), "zclicker_page_display_link_bar_width"));
			int barTextMarginLeft = res.getDimensionPixelSize(AppUtils.getDimenId(getContext(),
					"zclicker_page_display_link_bar_text_margin_left"));
			int barTextMarginRight = res.getDimensionPixelSize(AppUtils.getDimenId(getContext(),
					"zclicker_page_display_link_bar_text_margin_right"));
			int offset = res.getDimensionPixelSize(AppUtils.getDimenId(getContext(), "zclicker_page_display_margin_left"));
			int maxWidth = res.getDimensionPixelSize(AppUtils.getDimenId(getContext(), "zclicker_page_display_max_width"));
			int w = res.getDimensionPixelSize(AppUtils.getDimenId(getContext(), "zclicker_page_display_link_width"));
			int retracted = res.getDimensionPixelSize(AppUtils.getDimenId(getContext(), "zclicker_page_display_link_retracted"));
			int lineSpacing = res.getDimensionPixelSize(AppUtils.getDimenId(getContext(), "zclicker_page_display_link_spacing"));

			// 項目幅をビュー幅から求め、最大幅で制限し、他の寸法をその幅に合わせてスケーリングする。
			w = Math.max(w, viewWidth - offset);
			// Example: with link width 500, offset 20, viewWidth 700 and maxWidth 640, w becomes
			// max(500, 680) = 680 and then min(680, 640) = 640.
			w = Math.min(w, maxWidth);

			this.itemWidth = w;
			// Integer scaling against the bar width. With w 600, barWidth 400 and retracted 100,
			// retractedWidth is 150 and dragThreshold is 75.
			retractedWidth = w * retracted / barWidth;
			textMarginLeft = w * barTextMarginLeft / barWidth;
			textMarginRight = w * barTextMarginRight / barWidth;
			// Keeps the bar drawable's aspect ratio at the new width.
			itemHeight = w * bar.getIntrinsicHeight() / bar.getIntrinsicWidth();
			linkSpacing = lineSpacing;

			dragThreshold = retractedWidth / 2;
		}
	}

	/**
	 * リンクリスト表示を再構築.
	 */
	private void rebuildLinkViews() {
		// 画面に表示されているViewを全削除
		for (View v : linkViews) {
			// Old bars are detached first so repeated calls never stack duplicate children.
			removeView(v);
		}
		linkViews.clear();
		expandedStates.clear();
		// Resetting the tracker keeps a gesture in progress from continuing against the new bars.
		touchTracker.reset();

		// hotSpotを表示
		if (hotspot != null) {
			for (int i = 0; i < hotspot.getLinks().size(); i++) {
				Link link = null;
				if (hotspot.getLinks().size() > i) {
					link = hotspot.getLinks().get(i);
				}
				// Null and unsupported links get no bar, so a bar's position in linkViews can be
				// lower than its link index.
				if (link != null && Link.isSupported(link)) {
					// inflate list_item
					LayoutInflater inflater = (LayoutInflater) ((Activity) getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View v = inflater.inflate(AppUtils.getLayoutId(getContext(), "zclicker_view_clickablelink"), null, false);

					// get elements from list_item layout
					TextView bookmarkName = (TextView) v.findViewById(AppUtils.getViewId(getContext(), "zclicker_bookmarkName"));
					bookmarkName.setText(AppUtils.replaceCaretWithNewline(link.getDisplayUrl()));

					// set top button info
					ImageView buttonControl = (ImageView) v.findViewById(AppUtils.getViewId(getContext(), "zclicker_buttonControl"));
					// The tag is the index in the hotspot's link list, which is what the item
					// listener receives; it equals the bar position only while no earlier link was
					// skipped.
					buttonControl.setTag(i);
					buttonControl.setImageResource(Link.getBarTitleRes(getContext(), link));
					buttonControl.setFocusable(true);
					// The title is driven by a touch listener rather than a click listener:
					// onTouch handles the tinting and reports the click.
					buttonControl.setOnTouchListener(this);

					// set bottom button info
					ImageButton actionButton = (ImageButton) v.findViewById(AppUtils.getViewId(getContext(), "zclicker_actionButton"));
					// The action button carries its Link so onClick can hand it straight to the
					// action listener.
					actionButton.setTag(link);
					actionButton.setOnClickListener(this);

					// 収集対象のlinkではアクションボタンを非表示にする。
					if (link.isCollectable()) {
						actionButton.setVisibility(View.GONE);
					}

					// The bookmark on/off background follows whether the link has a note, and is
					// set even when the button was hidden above.
					if (link.hasNote()) {
						actionButton.setBackgroundResource(AppUtils.getDrawableId(getContext(),
								"zclicker_selector_bar_action_bookmark_on_states"));
					} else {
						actionButton.setBackgroundResource(AppUtils.getDrawableId(getContext(),
								"zclicker_selector_bar_action_bookmark_off_states"));
					}

					addView(v);
					linkViews.add(v);

					// GPS indicator
					ImageView gpsIndicator = (ImageView) v.findViewById(AppUtils.getViewId(getContext(), "zclicker_gpsIndicator"));
					// A link with near-location info keeps its bar only when it is selected, and
					// then shows the indicator; the bar of an unselected one is added and then
					// removed again.
					if (link.getNearInfo() != null) {
						// マークが閲覧者に近い
						if (link.isSelected()) {
							// GPSレアアイコンを表示
							gpsIndicator.setVisibility(View.VISIBLE);
						} else {
							// GPSレアアイコンを表示せず、リンクリストバーを残さない。
							linkViews.remove(v);
							removeView(v);
							continue;
						}
					} else {
						// GPSレアアイコンを表示しない
						gpsIndicator.setVisibility(View.GONE);
					}
				}
			}
			// 全linkの番号を展開状態に設定する。
			for (int i = 0; i < hotspot.getLinks().size(); i++) {
				// Every link index, kept or skipped, starts expanded; because linkViews never
				// holds more entries than the link list, each bar position is covered.
				expandedStates.put(i, true);
			}
		}
		// Bounds must be recomputed before layout because the bar count changed.
		updateScrollBounds();
		layoutItems();
	}

	// get the width of an item
	private int getItemWidth(int i) {
		return expandedStates.get(i) ? itemWidth : retractedWidth;
	}

	// get the top item position
	private int getItemTop(int i) {
		// Example: firstItemTop 90, itemHeight 100, linkSpacing 10 and scrollOffset 0 put bar 2 at
		// 90 + 110 * 2 = 310.
		return firstItemTop + (itemHeight + linkSpacing) * i - scrollOffset;
	}

	// determine the top position of the first item and the scroll bounds
	private void updateScrollBounds() {
		int heightOfVisiblePart = linkViews.size() * itemHeight;
		// n bars have n - 1 gaps between them.
		int heightOfAllParts = heightOfVisiblePart + (linkViews.size() - 1) * linkSpacing;

		// Example: three bars of 100 with spacing 10 total 320; in a 500-high view the stack
		// starts at 250 - 160 = 90, or at 40 if preferredY is 40.
		firstItemTop = viewHeight / 2 - heightOfAllParts / 2;
		if (preferredY >= 0) {
			firstItemTop = Math.min(firstItemTop, preferredY);
		}
		// Scrolling restarts at the top each time bounds are recomputed, which includes every
		// onLayout.
		scrollOffset = 0;
		scrollable = heightOfAllParts > viewHeight;
		maxScrollOffset = heightOfAllParts - viewHeight;
		scrollOffset = 0;

		// A stack taller than the view starts at the top so that offsets from 0 to maxScrollOffset
		// reveal all of it.
		if (scrollable) {
			firstItemTop = 0;
		}
	}

	// lay out all the items vertically according to the width set and offset position.
	private void layoutItems() {
		for (int i = 0; i < linkViews.size(); i++) {
			int w = getItemWidth(i);
			// Right-aligned: an expanded bar starts itemWidth from the right edge, a retracted one
			// only retractedWidth from it.
			int left = viewWidth - w;
			int top = getItemTop(i);
			View item = linkViews.get(i);
			// Every bar keeps the full itemWidth, so a retracted bar runs past the right edge and
			// only its left retractedWidth strip stays visible.
			item.layout(left, top, left + itemWidth, top + itemHeight);

			// info for bottom button
			ImageButton actionButton = (ImageButton) item.findViewById(AppUtils.getViewId(getContext(), "zclicker_actionButton"));
			// Child sizes are rewritten on each pass because itemWidth and the scaled margins
			// change whenever onLayout reloads dimensions.
			actionButton.getLayoutParams().width = textMarginRight;

			// info for text and GPS image
			TextView text = (TextView) item.findViewById(AppUtils.getViewId(getContext(), "zclicker_bookmarkName"));
			ImageView gps = (ImageView) item.findViewById(AppUtils.getViewId(getContext(), "zclicker_gpsIndicator"));

			// スケーリングすべきすべての変数を動的に編集
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gps.getLayoutParams();
			// Example: retractedWidth 150 and itemHeight 80 give a 75 by 40 indicator with a left
			// margin of 83 (82.5 rounded).
			layoutParams.width = (int) Math.round(this.retractedWidth * this.gpsScale);
			layoutParams.height = (int) Math.round(itemHeight * this.gpsScale);
			layoutParams.leftMargin = (int) Math.round(this.retractedWidth * this.gpsMarginScale);

			FrameLayout.LayoutParams textLayoutParams = (FrameLayout.LayoutParams) text.getLayoutParams();
			textLayoutParams.leftMargin = textMarginLeft;
			textLayoutParams.rightMargin = textMarginRight;
		}
	}

	// get the item at a given onscreen position, or -1 if none
	private int indexAt(int x, int y) {
		for (int i = 0; i < linkViews.size(); i++) {
			int w = getItemWidth(i);
			int left = viewWidth - w;
			int top = getItemTop(i);

			// Same rectangles as layoutItems, including the off-screen part of retracted bars; the
			// first match wins.
			Rect r = new Rect(left, top, left + itemWidth, top + itemHeight);
			if (r.contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	// animate the view via slide
	private void animateSlide(int i, long delay, int startPoint) {
		View v = linkViews.get(i);
		AnimationSet set = new AnimationSet(true);

		// Layout has already moved the bar to its final place, so the slide starts startPoint
		// pixels away horizontally and ends at zero offset.
		TranslateAnimation slide = new TranslateAnimation(startPoint, 0, 0, 0);
		slide.setDuration(250);
		slide.setStartOffset(delay);
		set.addAnimation(slide);

		set.setFillEnabled(true);
		// Fill-after keeps the end state applied once the animation finishes, which here is the
		// zero offset.
		set.setFillAfter(true);

		v.clearAnimation();
		v.startAnimation(set);
	}

	// animate the view via slide
	private void animateIn(int i, long delay) {
		// Starts at the retracted place: with itemWidth 600 and retractedWidth 150, it begins 450
		// pixels right of the expanded place.
		animateSlide(i, delay, itemWidth - retractedWidth);
	}

	private void animateOut(int i, long delay) {
		// Mirror of animateIn, starting 450 pixels left of the retracted place in the same
		// example.
		animateSlide(i, delay, retractedWidth - itemWidth);
	}

	public final void cancelAnimations() {
		for (View v : linkViews) {
			v.clearAnimation();
		}
	}

	public final void animateAllIn() {
		for (int i = 0; i < linkViews.size(); i++) {
			// Each bar enters from a full itemWidth to the right of its current place, bar i
			// starting i * animationStagger ms after the first.
			animateSlide(i, i * animationStagger, itemWidth);
		}
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// measure the child items using our own scheme (we want details even if they are outside the view bounds)
		int newWidth = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
		int newHeight = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children get exactly itemWidth by itemHeight, whatever size this view was given,
			// matching the rectangles layoutItems uses.
			child.measure(newWidth, newHeight);
		}
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		viewWidth = r - l;
		viewHeight = b - t;

		// Dimensions depend on viewWidth, so they are reloaded once the real size is known.
		loadDimensions();
		updateScrollBounds();
		layoutItems();
	}

	// Cancel the touches on our list items by sending them a cancel event
	private void cancelChildTouches() {
		// tell all the children that the touch was cancelled
		for (View child : linkViews) {
			long now = SystemClock.uptimeMillis();
			// A synthetic cancel at (0,0) ends the bars' own handling of the gesture after a flick
			// has taken it over; each event is recycled right after dispatch.
			MotionEvent customEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
			child.dispatchTouchEvent(customEvent);
			customEvent.recycle();
		}

		pressedIndex = -1;
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {

		// update the scroller logic
		boolean wereTouching = touchTracker.isActive();
		touchTracker.handleEvent(ev);
		boolean areTouching = touchTracker.isActive();
		if (areTouching) {

			// detect the flick in or out gesture
			int x = touchTracker.getLastX();
			int y = touchTracker.getLastY();
			int touchIndex = indexAt(x, y);

			boolean flickIn = true;
			if (touchIndex == -1) {
				// Away from the bars, a gesture still counts only if it started in the retracted
				// strip along the right edge.
				flickIn = touchTracker.getDownX() > viewWidth - retractedWidth;
			}

			// implement our own scrolling
			if (scrollable) {
				// The new offset is clamped to 0..maxScrollOffset and the bars are laid out again
				// on every tracked event.
				int offset = touchTracker.getDeltaY();
				if (scrollOffset + offset < 0) {
					scrollOffset = 0;
					layoutItems();
				} else if (scrollOffset + offset > maxScrollOffset) {
					scrollOffset = maxScrollOffset;
					layoutItems();
				} else {
					scrollOffset = scrollOffset + offset;
					layoutItems();
				}
			}

			if (flickIn) {
				// we're starting the flick gesture so record the item
				if (!wereTouching && flickIn) {
					pressedIndex = touchIndex;
				} else if (pressedIndex != -1) {
					// An out-of-range index is replaced by the bar now under the finger.
					if (pressedIndex < 0 || pressedIndex >= linkViews.size()) {
						pressedIndex = indexAt(x, y);
					}
					if (pressedIndex != -1) {
						if (expandedStates.get(pressedIndex)) {
							// flick detected during a flick out
							int xOffset = touchTracker.getLastX() - touchTracker.getDownX();
							// A rightward drag longer than dragThreshold retracts every expanded
							// bar, not just the pressed one.
							if (xOffset > dragThreshold) {
								// stagger forwards
								{
									int stagger = 0;
									// Delays grow with both distance and count: pressing bar 0
									// with bars 1 to 3 expanded gives 25, 75 and 175 ms.
									for (int i = pressedIndex + 1; i < linkViews.size(); i++) {
										if (expandedStates.get(i, false)) {
											expandedStates.put(i, false);
											layoutItems();
											touchTracker.reset();
											animateOut(i, animationStagger + Math.abs(i - pressedIndex) * stagger);
											stagger += animationStagger;
										}
									}
								}
								// stagger backwards
								{
									int stagger = 0;
									for (int i = pressedIndex - 1; i >= 0; i--) {
										if (expandedStates.get(i, false)) {
											expandedStates.put(i, false);
											layoutItems();
											touchTracker.reset();
											animateOut(i, animationStagger + Math.abs(i - pressedIndex) * stagger);
											stagger += animationStagger;
										}
									}
								}
								// The pressed bar goes last and without delay; then the bars'
								// press handling is cancelled and the show/hide button switches to
								// its expand image.
								expandedStates.put(pressedIndex, false);
								layoutItems();
								animateOut(pressedIndex, 0);
								cancelChildTouches();
								if (showHideButton != null) {
									showHideButton.setBackgroundResource(AppUtils.getDrawableId(getContext(),
											"zclicker_selector_btn_expand_states"));
									showHideButton.setImageResource(AppUtils.getDrawableId(getContext(),
											"zclicker_selector_btn_expand_states"));
								}
							}
						} else {
							// flick detected during a flick in
							int xOffset = touchTracker.getDownX() - touchTracker.getLastX();
							if (xOffset > dragThreshold) {
								expandedStates.put(pressedIndex, true);
								layoutItems();
								animateIn(pressedIndex, 0);
								cancelChildTouches();
								if (showHideButton != null) {
									showHideButton.setBackgroundResource(AppUtils.getDrawableId(getContext(),
											"zclicker_selector_btn_collapse_states"));
									showHideButton.setImageResource(AppUtils.getDrawableId(getContext(),
											"zclicker_selector_btn_collapse_states"));
								}
							}
						}
					}
				}
			} else {
				// Tracking stops for a touch off the bars that did not start in the right strip.
				touchTracker.reset();
			}
		}
		// The decision to intercept is left to the ViewGroup default; the work above only acts on
		// the observed event.
		return super.onInterceptTouchEvent(ev);
	}

	public final boolean isCollapsed() {
		// True when no bar position is expanded, including when there are no bars.
		for (int i = 0; i < linkViews.size(); i++) {
			if (expandedStates.get(i, false)) {
				return false;
			}
		}
		return true;
	}

	public final void collapseAll() {
		int stagger = 0;
		for (int i = 0; i < linkViews.size(); i++) {
			if (expandedStates.get(i, false)) {
				expandedStates.put(i, false);
				layoutItems();
				// Math.abs(i) is just i here; three expanded bars get delays of 25, 50 and 125 ms,
				// and the show/hide button image is left unchanged.
				animateOut(i, animationStagger + Math.abs(i) * stagger);
				stagger += animationStagger;
			}
		}
	}

	public final void expandAll() {
		int stagger = 0;
		for (int i = 0; i < linkViews.size(); i++) {
			if (expandedStates.get(i, false) == false) {
				expandedStates.put(i, true);
				layoutItems();
				// Only retracted bars slide in, with the same delay pattern as collapseAll.
				animateIn(i, (long) (animationStagger + Math.abs(i) * stagger));
				stagger += animationStagger;
			}
		}
	}

	public final void setShowHideButton(ImageButton showHide) {
		this.showHideButton = showHide;
	}

	public final boolean isEmpty() {
		// Counts link indices rather than bars, so a hotspot whose links were all filtered out
		// still reports non-empty.
		return expandedStates == null || expandedStates.size() == 0;
	}

	@Override
	public final void onClick(View v) {
		// Only image buttons are handled; the action button's Link tag is passed on to the action
		// listener.
		if (v instanceof ImageButton) {
			if (v.getId() == AppUtils.getViewId(getContext(), "zclicker_buttonControl")) {
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(null, null, (Integer) v.getTag(), 0);
				}
			}
			if (v.getId() == AppUtils.getViewId(getContext(), "zclicker_actionButton")) {
				Link link = (Link) v.getTag();
				// The action listener is called without a null check, so it must be set before an
				// action button can be clicked.
				actionClickListener.onActionClick(link, v);
			}
		}
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		if (view.getId() == AppUtils.getViewId(getContext(), "zclicker_buttonControl")) {
			ImageView v = (ImageView) view;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// Consuming the down event keeps the rest of this gesture coming to this listener.
			case MotionEvent.ACTION_DOWN:
				AppUtils.setImageTint(v, true,
						getResources().getColor(AppUtils.getColorId(getContext(), "zclicker_highlight_transparent")));
				return true;

			case MotionEvent.ACTION_UP:
				// The click is reported with the link-list index from the tag, and only while the
				// view is in the pressed state.
				if (view.isPressed()) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(null, null, (Integer) view.getTag(), 0);
					}
				}
				AppUtils.setImageTint(v, false, 0);
				// Leaves the switch, so the method returns false after the tint is cleared.
				break;

			case MotionEvent.ACTION_MOVE:
				Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				// A pointer outside the compared bounds removes the highlight but the gesture is
				// still consumed.
				if (!rect.contains((int) event.getX(), (int) event.getY())) {
					AppUtils.setImageTint(v, false, 0);
				}
				return true;

			case MotionEvent.ACTION_CANCEL:
				AppUtils.setImageTint(v, false, 0);
				return true;

			default:
			}
		}
		return false;
	}

}
