package jp.co.velralio.tamago.clicker.view.host;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.velralio.tamago.clicker.ClickerApplication;
import jp.co.velralio.tamago.clicker.rvscheck.RvsState;
import jp.co.velralio.tamago.clicker.rvscheck.RvsStatus;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.apprater.AppRater;

/**
 * [Base Activity]
 * <p> Base activity with a custom title bar, a return button and a show/hide button.
 */
public abstract class BaseFragmentActivity extends FragmentActivity
implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener {

  /** Flag showing titlebar is custom or not */
  protected boolean customTitleBar = false;
  
  /** Screen width */
  protected int screenWidth = 0;
  
  /** Screen height */
  protected int screenHeight = 0;

  /** Flag identifying whether error dialog is being shown */
  private boolean errorDialogShown = false;
  
  /**
   * Handled once on the next onResume, then cleared.
   */
  private Fragment pendingFragment = null;

  public final void setPendingFragment(Fragment fragment) {
    pendingFragment = fragment;
  }
  
  /**
   * While true, onKeyDown swallows every key, not only back. onResume resets it.
   */
  boolean backKeyConsumed = false;

  /** Consume back key. */
  public final void setBackKeyConsumed(boolean consumed) {
    backKeyConsumed = consumed;
  }

  /** Get back key state. */
  public final boolean getBackKeyConsumed() {
    return backKeyConsumed;
  }

  /**
   * Called when the activity is starting. {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Marks the application ready; BaseTabActivity sets this false when it finishes.
    ClickerApplication.setReady(true);

    // Add custom title bar.
    if (getParent() == null) {
      customTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    Point displaySize = AppUtils.getDisplaySize(this);
    screenWidth = displaySize.x;
    screenHeight = displaySize.y;

    // The theme is applied before onInitContent so views inflated there pick it up.
    setTheme(AppUtils.getStyleId(this, "zclicker_DefaultTheme"));
    onInitContent(savedInstanceState);

    // The title views exist only after setFeatureInt, which runs after the content is set. The
    // layout must contain both ids, or the lookups below return null.
    if (customTitleBar) {
      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
          AppUtils.getLayoutId(this, "zclicker_titlebar_activities"));

      TextView titleView = (TextView) findViewById(AppUtils.getViewId(this, "zclicker_titleText"));
      titleView.setText(getTitle().toString());
      Button returnButton =
          (Button) findViewById(AppUtils.getViewId(this, "zclicker_returnButton"));
      returnButton.setOnClickListener(this);
    }

    // Hide the show/hide button by default.
    ImageButton showHideButton =
        (ImageButton) findViewById(AppUtils.getViewId(this, "zclicker_showHideButton"));
    // Not every layout has this button. It stays hidden until configureShowHideButton is called.
    if (showHideButton != null) {
      showHideButton.setVisibility(View.GONE);
    }
  }

  /**
   * Set up the content of the activity.
   * @param savedInstanceState Saved instance state
   */
  protected abstract void onInitContent(Bundle savedInstanceState);

  @Override
  protected void onResume() {
    super.onResume();
    backKeyConsumed = false;
    // Re-sending the title runs onTitleChanged and, when hosted, the parent's onChildTitleChanged,
    // so the tab title bar follows the resumed child.
    if (!customTitleBar) {
      setTitle(getTitle().toString());
    }
    if (pendingFragment != null) {
      // Clears the whole fragment back stack before the pending fragment is reported, so it is
      // shown from a clean stack.
      getSupportFragmentManager().popBackStack(null,
          FragmentManager.POP_BACK_STACK_INCLUSIVE);
      showFragment(pendingFragment);
      pendingFragment = null;
    }

    // Display the error message if necessary.
    if (AppUtils.isInvalidValue(this) && !errorDialogShown) {
      AppUtils.showOkDialogWithCancel(this, this, this,
        getString(AppUtils.getStringId(this,
                  "zclicker_ids_err_msg_invalid_custom_url_values")));
      errorDialogShown = true;
    }

    // setFirstLaunch(false) runs whether or not a rating dialog was shown. canShowRatingDialog is false
    // by default, so subclasses opt in. With RVS enabled, the dialog appears only on RVS_OK.
    if (AppUtils.isAppiraterEnabled(this) && AppUtils.isFirstLaunch(this)) {
      if (canShowRatingDialog()) {
        if (RvsStatus.getEnabled()) {
          if (RvsState.RVS_OK == RvsStatus.getInstance().loadStatus(this)) {
            AppRater.getInstance().showRatingDialogIfNeeded(this, true);
            RvsStatus.getInstance().resetStatus(this);
          }
        } else {
          // Show rating dialog.
          AppRater.getInstance().showRatingDialogIfNeeded(this, true);
          RvsStatus.getInstance().resetStatus(this);
        }
      }
      AppUtils.setFirstLaunch(this, false);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Dismisses the rating dialog so it does not stay attached while this activity is paused.
    AppRater.getInstance().dismissDialog();
  }

  @Override
  protected void onTitleChanged(CharSequence title, int color) {
    super.onTitleChanged(title, color);
    TextView titleText =
        (TextView) findViewById(AppUtils.getViewId(this, "zclicker_titleText"));
    if (titleText != null) {
      titleText.setText(title);
    }
  }

  /**
   * Empty hooks for subclasses. BaseTabActivity calls onTabLeaving on the current child before
   * going back a tab.
   */
  public void onTabLeaving() {
  }

  public void onTabSelected() {
  }
  
  public void onTabReselected() {
  }

  public boolean canShowRatingDialog() {
    return false;
  }
  
  public void showFragment(Fragment fragment) {
    
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (backKeyConsumed) {
      return true;
    }
    // Inside a tab host, back goes to the fragment back stack while it has entries. Returning
    // false leaves the key unhandled, so the hosting activity can use it for tab history.
    if (keyCode == KeyEvent.KEYCODE_BACK && getParent() != null) {
      if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
        return super.onKeyDown(keyCode, event);
      } else {
        return false;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Set text to return button.
   * @param text Button text
   */
  public final void setReturnButtonText(String text) {
    Button returnButton = (Button) findViewById(
        AppUtils.getViewId(this, "zclicker_returnButton"));
    if (returnButton != null) {
      returnButton.setText(text);
    }
  }

  /**
   * Show the show/hide button.
   * @param show the yes/no flag.
   * @param listener the click listener.
   */
  public final void configureShowHideButton(boolean show, android.view.View.OnClickListener listener) {
    ImageButton showHideButton = (ImageButton) findViewById(
        AppUtils.getViewId(this, "zclicker_showHideButton"));
    if (showHideButton != null) {
      showHideButton.setVisibility(ImageButton.VISIBLE);
      if (show) {
        showHideButton.setEnabled(true);
        showHideButton.setColorFilter(null);
      } else {
        // A disabled button keeps showing and gets a colour filter instead of being hidden.
        showHideButton.setEnabled(false);
        showHideButton.setColorFilter(getResources().getColor(
            AppUtils.getColorId(this, "zclicker_highlight_transparent_show_hide")));
      }
      showHideButton.setOnClickListener(listener);
    }
  }

  public final ImageButton getShowHideButton() {
    return (ImageButton) findViewById(
        AppUtils.getViewId(this, "zclicker_showHideButton"));
  }

  /** Finish screen transition. */
  public void finishScreen() {
    finish();
  }

  /**
   * Set return and show/hide buttons enabled.
   * @param enabled Enabled or not
   */
  public final void setButtonsEnabled(boolean enabled) {
    Button returnButton = (Button) findViewById(
        AppUtils.getViewId(this, "zclicker_returnButton"));
    if (returnButton != null) {
      returnButton.setEnabled(enabled);
    }
    ImageButton showHideButton = (ImageButton) findViewById(
        AppUtils.getViewId(this, "zclicker_showHideButton"));
    if (showHideButton != null) {
      showHideButton.setEnabled(enabled);
    }
  }

  @Override
  public void onClick(View v) {
    // Only the return button is handled here; other clicks are ignored.
    if (v instanceof Button) {
      if (v.getId() == AppUtils.getViewId(this, "zclicker_returnButton")) {
        finishScreen();
      }
    }
  }

  /**
   * This method will be invoked when a button in the dialog is clicked.
   * {@inheritDoc}
   * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Same reset as onCancel, so the error dialog can be shown again only if the invalid-value flag is
    // set anew.
    dialog.dismiss();
    AppUtils.setInvalidValue(this, false);
    errorDialogShown = false;
  }

  /**
   * This method will be invoked when the dialog is canceled.
   * {@inheritDoc}
   * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    dialog.dismiss();
    AppUtils.setInvalidValue(this, false);
    errorDialogShown = false;

  }

}
