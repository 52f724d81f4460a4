/*
 * Builds the host for the tab bar. It reads which tabs to show from the saved state or from a raw
 * zclicker_settings JSON resource, adds Camera and Bookmarks always and Home and Settings as
 * configured, sizes the tabs to the screen, and picks the opening tab. Each tab's content is an
 * activity. Touching a tab button runs onClick, which notifies the tab being left, switches tabs
 * and notifies the new one, or passes on a reselect. Launch parameters kept by AppUtils are copied
 * into the saved state and written back on recreation.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.category.PageHelper;
import jp.co.velralio.tamago.clicker.rvscheck.RvsState;
import jp.co.velralio.tamago.clicker.rvscheck.RvsStatus;
import jp.co.velralio.tamago.clicker.util.ActivityTracker;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.DebugLogger;
import jp.co.velralio.tamago.clicker.view.host.BaseFragmentActivity;
import jp.co.velralio.tamago.clicker.view.host.BaseTabActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Main activity hosting the tab bar and the activities of its tabs
 * (Home, Camera, Bookmarks and Settings).
 *
 */
public final class MainTabsActivity extends BaseTabActivity implements View.OnClickListener, View.OnTouchListener, TabHost.OnTabChangeListener {

	/**
	 * These tab bar options are true unless the settings resource or the saved state says
	 * otherwise. A key missing from the JSON throws JSONException, which leaves that option and
	 * every option read after it at its current value.
	 */
	boolean showHome = true;
	boolean showSettings = true;
	boolean launchCameraOnLoad = true;
	TabHost tabHost;
	TabWidget tabWidget;
	ImageView tabBackground;
	// Tab restored from the saved state
	String currentTab = null;

	/**
	 * When this is non-null, onClick passes it to the newly selected tab activity.
	 */
	Fragment pendingFragment = null;

	@Override
	protected final void onInitContent(Bundle savedInstanceState) {

		// Set tab bar theme
		setTheme(AppUtils.getStyleId(this, "zclicker_MainTabsTheme"));
		// disallow screen rotate
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(AppUtils.getLayoutId(this, "zclicker_activity_main_tabs"));
		// Restore from saved state
		if (savedInstanceState != null) {
			// The defaults of true match the field initialisers, so a bundle without a key changes
			// nothing.
			showHome = savedInstanceState.getBoolean("TabBarWithHome", true);
			showSettings = savedInstanceState.getBoolean("TabBarWithSettings", true);
			launchCameraOnLoad = savedInstanceState.getBoolean("TabBarLaunchCameraOnFirstLoad", true);
			currentTab = savedInstanceState.getString("currentTab");
			// Launch parameters go back into AppUtils from the values that onSaveInstanceState
			// wrote.
			AppUtils.setRvsServer(this, savedInstanceState.getString("rvsServer"));
			AppUtils.setScreen(this, savedInstanceState.getString("screen"));
			AppUtils.setCaller(this, savedInstanceState.getString("caller"));
			AppUtils.setBackButtonTitle(this, savedInstanceState.getString("backButtonTitle"));
			AppUtils.setInvalidValue(this, savedInstanceState.getBoolean("isInvalidValue"));
		} else {
			// Set only on first creation
			final String json = (String) AppUtils.readRawResource(this, "zclicker_settings");

			if (json != null && json.length() > 0) {
				try {
					// nextValue returns whatever JSON value comes first, so a top level value that
					// is not an object throws ClassCastException, which is caught and logged the
					// same way.
					final JSONObject obj = (JSONObject) new JSONTokener(json).nextValue();

					showHome = obj.getBoolean("TabBarWithHome");
					showSettings = obj.getBoolean("TabBarWithSettings");
					launchCameraOnLoad = obj.getBoolean("TabBarLaunchCameraOnFirstLoad");
				} catch (JSONException e) {
					Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
				} catch (ClassCastException e) {
					Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
				}
			}
		}

		tabBackground = (ImageView) findViewById(AppUtils.getViewId(this, "zclicker_tabBackground"));

		tabHost = getTabHost();
		// onTabChanged does nothing, because onClick handles all switching logic.
		tabHost.setOnTabChangedListener(this);
		tabWidget = getTabWidget();

		if (showHome) {
			AppUtils.getString(this, "zclicker_ids_lbl_tab_home");
			// Tab tags are matched against the screen extra and the saved currentTab, so they have
			// to stay the same as the strings passed to setCurrentTabByTag.
			addTab("home", AppUtils.getDrawableId(this, "zclicker_selector_tab_btn_home_states"), HomeActivity.class);
		}
		AppUtils.getString(this, "zclicker_ids_lbl_tab_camera");
		addTab("camera", AppUtils.getDrawableId(this, "zclicker_selector_tab_btn_camera_states"), CameraCaptureActivity.class);

		AppUtils.getString(this, "zclicker_ids_lbl_tab_collection");
		addTab("bookmarks", AppUtils.getDrawableId(this, "zclicker_selector_tab_btn_categories_states"), CategoriesActivity.class);

		if (showSettings) {
			AppUtils.getString(this, "zclicker_ids_lbl_tab_settings");
			addTab("settings", AppUtils.getDrawableId(this, "zclicker_selector_tab_btn_settings_states"), SettingsActivity.class);
		}

		// This call must come after every tab is added, because the width split depends on the tab
		// count.
		sizeTabs();

		final Bundle extras = getIntent().getExtras();

		// The opening tab is chosen in this order: the restored tab, then home when the RVS status
		// is NG (the status is then reset), then the screen extra, then camera if
		// launchCameraOnLoad is set. If none applies, the TabHost default stays.
		if (currentTab != null) {
			tabHost.setCurrentTabByTag(currentTab);
		} else {
			if (RvsState.RVS_NG == RvsStatus.getInstance().loadStatus(this)) {
				// Navigate back to the homepage when the RVS is NG
				tabHost.setCurrentTabByTag("home");
				RvsStatus.getInstance().resetStatus(this);
			} else if (extras != null) {
				final String screen = extras.getString("screen");

				if (screen != null) {
					tabHost.setCurrentTabByTag(screen);
				} else {
					if (launchCameraOnLoad) {
						tabHost.setCurrentTabByTag("camera");
					}
				}
			} else {
				if (launchCameraOnLoad) {
					tabHost.setCurrentTabByTag("camera");
				}
			}
		}

		if (!PageHelper.isDatabaseConsistent(this)) {
			// An inconsistent database is only logged here, and startup goes on either way.
			Log.e("MainActivity", String.format("(%s) Error cleaning unused pages", MainTabsActivity.class.getSimpleName()));
		}

		// Clean up old log files
		DebugLogger.getInstance().cleanOldLogs(this);

		// Do not animate transition between tabs
		overridePendingTransition(0, 0);

		// The first launch flag is restored only on recreation; on a fresh start it keeps whatever
		// value HandlerActivity stored.
		if (savedInstanceState != null) {
			final boolean appiraterIsAlreadyDisplayed = savedInstanceState.getBoolean("appiraterIsAlreadyDisplayed", false);
			AppUtils.setFirstLaunch(this, appiraterIsAlreadyDisplayed);
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();
		ActivityTracker.end();
		ActivityTracker.end();
	}

	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("TabBarWithHome", showHome);
		outState.putBoolean("TabBarWithSettings", showSettings);
		outState.putBoolean("TabBarLaunchCameraOnFirstLoad", launchCameraOnLoad);
		// onInitContent checks this saved tag first when it chooses the opening tab.
		outState.putString("currentTab", tabHost.getCurrentTabTag());

		outState.putString("rvsServer", AppUtils.getRvsServer(this));
		outState.putString("screen", AppUtils.getScreen(this));
		outState.putString("caller", AppUtils.getCaller(this));
		outState.putString("backButtonTitle", AppUtils.getBackButtonTitle(this));
		outState.putBoolean("isInvalidValue", AppUtils.isInvalidValue(this));
		outState.putBoolean("appiraterIsAlreadyDisplayed", AppUtils.isFirstLaunch(this));
	}

	/**
	 * Each tab indicator is a custom layout whose ImageButton carries the tab tag, and touches on
	 * that button drive tab switching.
	 */
	private void addTab(String identifier, int iconId, Class<?> intentClass) {
		Intent intent = new Intent(this, intentClass);

		TabHost.TabSpec tabSpec = tabHost.newTabSpec(identifier);

		LayoutInflater inflater = LayoutInflater.from(this);
		View tabLayout = inflater.inflate(AppUtils.getLayoutId(this, "zclicker_tabwidget_main"), tabWidget, false);
		tabLayout.setBackgroundResource(android.R.color.transparent);

		ImageButton imageButton = (ImageButton) tabLayout.findViewById(AppUtils.getViewId(this, "zclicker_imageButton"));

		// onClick reads this tag to find the target tab and to pick which button to unhighlight.
		imageButton.setTag(identifier);

		imageButton.setOnTouchListener(this);

		imageButton.setBackgroundResource(iconId);

		tabSpec.setIndicator(tabLayout);
		// Because the content is an Intent, the TabHost's local activity manager starts
		// intentClass as the tab's activity, with the identifier as its tag.
		tabSpec.setContent(intent);
		tabHost.addTab(tabSpec);
	}

	private void sizeTabs() {

		final int numberOfTabs = tabHost.getTabWidget().getChildCount();
		// This is integer division, and the count is never zero because Camera and Bookmarks are
		// always added.
		final int tabItemWidth = screenWidth / numberOfTabs;

		final int originalTabHeight = getResources().getDimensionPixelSize(AppUtils.getDimenId(this, "zclicker_tabwidget_target_size"));
		final int targetTabWidth = getResources().getDimensionPixelSize(AppUtils.getDimenId(this, "zclicker_tabwidget_target_width"));
		final int originalBackgroundHeight = getResources().getDimensionPixelSize(AppUtils.getDimenId(this, "zclicker_tabwidget_bg_size"));
		final float sizeRatio = (float) originalBackgroundHeight / originalTabHeight;

		// For example, screenWidth 1080, 4 tabs, target width 200 and target height 150 give
		// tabItemWidth 270, tabWidth 200, tabHeight 150 and side margins of (1080 - 800) / 2 =
		// 140.
		int tabWidth = Math.min(tabItemWidth, targetTabWidth);
		// The height is also capped by the per tab width, so a narrow tab is never taller than its
		// share of the screen width.
		int tabHeight = Math.min(tabItemWidth, originalTabHeight);
		// Compute margins to center tabs
		int tabMargin = (screenWidth - tabWidth * numberOfTabs) / 2;

		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tabWidget.getLayoutParams();
		params.setMargins(tabMargin, 0, tabMargin, 0);

		// Loop over each tab and fix size.
		for (int i = 0; i < numberOfTabs; i++) {

			View view = tabHost.getTabWidget().getChildTabViewAt(i);
			// Clearing the tab view's click listener leaves the ImageButton touch listener as the
			// only way to switch tabs.
			view.setOnClickListener(null);

			// Set the size.
			view.getLayoutParams().width = tabWidth;
			view.getLayoutParams().height = tabHeight;
		}

		ViewGroup.LayoutParams tabBackgroundLayout = tabBackground.getLayoutParams();
		// The background height follows the tab height; for example, a ratio of 1.2 with tabHeight
		// 150 gives 180 pixels.
		tabBackgroundLayout.height = (int) (sizeRatio * tabHeight);
		tabBackground.setLayoutParams(tabBackgroundLayout);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {

		super.onClick(view);
		BaseFragmentActivity currentActivity = (BaseFragmentActivity) this.getCurrentActivity();
		// When the current tab activity reports the back key as consumed, this touch does nothing.
		if (!currentActivity.getBackKeyConsumed()) {

			final String targetTag = (String) view.getTag();

			if (view instanceof ImageButton) {

				// A different tag switches tabs, and the current tag counts as a reselect.
				if (!targetTag.equals(tabHost.getCurrentTabTag())) {
					String tab = tabHost.getCurrentTabTag();

					// Clear previous highlighting
					int childCount = tabHost.getTabWidget().getChildCount();

					for (int i = 0; i < childCount; i++) {
						View v = tabHost.getTabWidget().getChildTabViewAt(i);
						ImageButton button = (ImageButton) v.findViewById(AppUtils.getViewId(this, "zclicker_imageButton"));
						if (button != null) {
							// Only the button of the tab being left is unselected, and the other
							// buttons keep their state.
							if (button.getTag().equals(tab)) {
								button.setSelected(false);
							}
						}
					}

					// The begin and end calls bracket the whole switch, including the leave and
					// select callbacks.
					ActivityTracker.begin();

					// Notify the current activity before switching
					((BaseFragmentActivity) getLocalActivityManager().getCurrentActivity()).onTabLeaving();

					// The switch happens only after onTabLeaving, so the callback reaches the tab
					// being left while it is still current.
					tabHost.setCurrentTabByTag(targetTag);

					navigateToTab(targetTag);
					pendingFragment = null;

					// Restore content as appropriate
					final BaseFragmentActivity activity = (BaseFragmentActivity) getLocalActivityManager().getActivity(targetTag);
					// getActivity finds the tab activity by the same tag that addTab gave it.
					activity.onTabSelected();

					if (pendingFragment != null) {
						if (activity != null) {
							activity.setPendingFragment(pendingFragment);
						}
					}

					ActivityTracker.end();

					// Mark the new tab as selected
					view.setSelected(true);
				} else {
					// A reselect lets the tab reset itself; Categories and Settings pop their back
					// stacks, and Home reloads.
					currentActivity.onTabReselected();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.widget.TabHost.OnTabChangeListener#onTabChanged(java.lang.String)
	 */
	@Override
	public final void onTabChanged(String tabId) {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		boolean eventHandled = false;

		// Masking removes the pointer index bits, so only a first finger ACTION_DOWN matches this
		// case.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:

			onClick(view);
			// Only the down event is consumed, so tabs switch on press; other actions return
			// false.
			eventHandled = true;
			break;
		}

		return eventHandled;
	}
}
