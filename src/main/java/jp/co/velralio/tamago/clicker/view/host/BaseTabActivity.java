/*
 * Hosts tabbed child activities under a custom title bar and keeps a stack of visited tab tags, so
 * the back key steps through earlier tabs before leaving. onCreate sets up the window, calls the
 * subclass's onInitContent, wires the title-bar buttons, and restores or seeds the tab history.
 * Subclasses call navigateToTab as tabs change. Once the history is empty, both the back key and
 * the return button mark the application not ready and finish; in standalone mode they may first
 * open the caller URL and then clear settings. onChildTitleChanged and updateTitleBar decide which
 * title-bar items show, based on the child's title, the standalone preference and whether the
 * caller URL can be opened.
 */
package jp.co.velralio.tamago.clicker.view.host;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Stack;

import jp.co.velralio.tamago.clicker.ClickerApplication;
import jp.co.velralio.tamago.clicker.util.AppUtils;

/** 
 * Base tab activity class that all tab is based-on. 
 */
public abstract class BaseTabActivity extends TabActivity
    implements View.OnClickListener {
  /** Flag showing titlebar is custom or not */
  protected boolean customTitleBar = false;

  /** Screen width */
  protected int screenWidth = 0;
  
  /** Screen height */
  protected int screenHeight = 0;
  
  /** This stack is used to navigate between tabs */
  Stack<Object> tabHistory;
  
  /**
   * Called when the activity is starting. {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before any content is added, so this request comes ahead
    // of onInitContent. The custom title is applied only if the request succeeded.
    customTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    
    Point displaySize = AppUtils.getDisplaySize(this);
    screenWidth = displaySize.x;
    screenHeight = displaySize.y;

    onInitContent(savedInstanceState);
    
    // Add custom title bar.
    if (customTitleBar) {
      // The custom title layout is installed after onInitContent, and the lookups below assume
      // that layout defines these view ids.
      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                                AppUtils.getLayoutId(this, "zclicker_titlebar_tabs"));

      TextView titleText =  (TextView) findViewById(
                                       AppUtils.getViewId(this, "zclicker_titleText"));
      titleText.setText(getTitle().toString());
      Button returnButton =  (Button) findViewById(
                                      AppUtils.getViewId(this, "zclicker_returnButton"));
      returnButton.setOnClickListener(this);
      Button backButton =  (Button) findViewById(
                                    AppUtils.getViewId(this, "zclicker_backButton"));
      backButton.setOnClickListener(this);
    }
    // A fresh start seeds the history with the current tab. A restored state rebuilds the stack in
    // saved order, bottom first, so the last array item is on top again. A missing or empty saved
    // array falls back to the fresh seed.
    if (savedInstanceState == null) {
      initHistory(); 
    } else {
      String[] savedHistory = savedInstanceState.getStringArray("historyList");
      if (savedHistory == null || savedHistory.length == 0) {
        initHistory();
      } else {
        tabHistory = new Stack<Object>();
        for (int i = 0; i < savedHistory.length; ++i) {
          tabHistory.push(savedHistory[i]);
        }
      }
    }
  }

  protected abstract void onInitContent(Bundle savedInstanceState);

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // toArray with a one-element String array yields a String[] in bottom-to-top order, so every
    // entry must be a String. An empty stack saves a one-element array holding null, which
    // onCreate then pushes back as a single null entry.
    outState.putStringArray("historyList", tabHistory.toArray(new String[1]));
  }

  @Override
  protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
    super.onChildTitleChanged(childActivity, title);

    // Change the title and hide/show the left button.
    ImageView titleImage =  (ImageView) findViewById(
                                        AppUtils.getViewId(this, "zclicker_titleImage"));
    TextView titleText =  (TextView) findViewById(
                                     AppUtils.getViewId(this, "zclicker_titleText"));
    Button returnButton =  (Button) findViewById(
                                    AppUtils.getViewId(this, "zclicker_returnButton"));
    Button backButton =  (Button) findViewById(
                                  AppUtils.getViewId(this, "zclicker_backButton"));
    // Everything is hidden first, and updateTitleBar may then re-show the return button. The image
    // is shown when the title equals the app short name; otherwise the text shows the new title.
    // The back button stays hidden until setBackButtonText shows it again.
    titleImage.setVisibility(View.GONE);
    titleText.setVisibility(View.GONE);
    returnButton.setVisibility(View.GONE);
    backButton.setVisibility(View.GONE);
    updateTitleBar();
    if (title.equals(AppUtils.getAppShortName(getApplicationContext()))) {
      titleImage.setVisibility(View.VISIBLE);
    } else {
      titleText.setVisibility(View.VISIBLE);
      titleText.setText(title);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean ret = true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (!tabHistory.isEmpty()) {
        // Pops the tab being left. If history remains, that tab's child gets onTabLeaving and the
        // previous tag is selected. The cast requires every tab child to be a
        // BaseFragmentActivity.
        tabHistory.pop();
      }
      if (tabHistory.size() > 0) {
        ((BaseFragmentActivity) (getLocalActivityManager().getCurrentActivity())).onTabLeaving();
        Object lastTab = tabHistory.lastElement();
        if (lastTab instanceof String) {
          getTabHost().setCurrentTabByTag((String) lastTab);
        }
      } else {
        // With no history left, the activity exits. The standalone preference defaults to true
        // when unset, and in that mode the caller URL is opened only if it can be, after which
        // settings are cleared.
        SharedPreferences prefs = getSharedPreferences(
            "jp.co.velralio.tamago.clicker_preferences", MODE_PRIVATE);
        if (prefs.getBoolean("pref_is_standalone", true)) {
          if (AppUtils.canOpenUrl(BaseTabActivity.this, AppUtils.getCaller(BaseTabActivity.this))) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(AppUtils.getCaller(BaseTabActivity.this)));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
          }
          AppUtils.clearSettings(this);
        }
        ClickerApplication.setReady(false);
        finish();
      }
    } else {
      // Only non-back keys reach super; the back key is always reported as handled.
      ret = super.onKeyDown(keyCode, event);
    }
    return ret;
  }

  private void initHistory() {
    tabHistory = new Stack<Object>();
    tabHistory.push(getTabHost().getCurrentTabTag()); 
  }
  
  /**
   * Record a tab in the navigation history, moving it to the top.
   * @param tabName Tag of the tab.
   */
  public final void navigateToTab(String tabName) {
    // The tag is moved rather than pushed a second time, so no duplicate entry is created. For
    // example, history [A, B, C] followed by navigateToTab(A) becomes [B, C, A].
    if (tabHistory.contains(tabName)) {
      int tabIndex = tabHistory.indexOf(tabName);
      /* bring the targeted tab on top of the tabHistory*/
      String itemToAddToTopOfStack = (String) tabHistory.remove(tabIndex);
      tabHistory.push(itemToAddToTopOfStack);
    } else {
      tabHistory.push(tabName);
    }
  }
  
  /**
   * This method can show the return button but never hides it, so callers hide it first when that
   * is needed. In non-standalone mode the button is simply shown. In standalone mode it is shown
   * only when the caller URL can be opened, and a non-empty back button title then relabels it and
   * pads the title text. If the URL cannot be opened, the title padding is cleared instead.
   */
  private void updateTitleBar() {
    Button returnButton = (Button) findViewById(
                                   AppUtils.getViewId(this, "zclicker_returnButton"));
    SharedPreferences prefs = getSharedPreferences(
                                                   "jp.co.velralio.tamago.clicker_preferences", MODE_PRIVATE);
    boolean standalone = prefs.getBoolean("pref_is_standalone", true);
    String url = AppUtils.getCaller(this);
    
    if (!standalone){
      returnButton.setVisibility(View.VISIBLE);
    } else {
      if (AppUtils.canOpenUrl(this, url)) {
        returnButton.setVisibility(View.VISIBLE);
        final String buttonTitle = AppUtils.getBackButtonTitle(this);
        if (buttonTitle != null && !buttonTitle.isEmpty()) {
          returnButton.setText(buttonTitle);

          TextView titleText = (TextView) findViewById(
                                          AppUtils.getViewId(this, "zclicker_titleText"));
          int padding = (getResources().getDimensionPixelSize(
                                                                   AppUtils.getDimenId(this, "zclicker_titlebar_return_title_text_padding")));
          titleText.setPadding(padding, 0, padding, 0);
        }
      } else {
        TextView titleText = (TextView) findViewById(
                                        AppUtils.getViewId(this, "zclicker_titleText"));
        titleText.setPadding(0, 0, 0, 0);
      }
    }
  }

  /**
   * Swaps the return button for the back button with the given label and applies the collection
   * padding to the title text.
   */
  public final void setBackButtonText(String text) {
    Button returnButton =  (Button) findViewById(
                                    AppUtils.getViewId(this, "zclicker_returnButton"));
    returnButton.setVisibility(View.GONE);

    Button backButton =  (Button) findViewById(
                                  AppUtils.getViewId(this, "zclicker_backButton"));
    backButton.setVisibility(View.VISIBLE);
    backButton.setText(text);

    TextView titleText = (TextView) findViewById(
                                    AppUtils.getViewId(this, "zclicker_titleText"));

    int padding = (getResources().getDimensionPixelSize(
                                                             AppUtils.getDimenId(this, "zclicker_titlebar_collection_title_text_padding")));
    titleText.setPadding(padding, 0, padding, 0);
  }

  /**
   * Hiding the back button hands the title bar back to updateTitleBar, which may show the return
   * button again.
   */
  public final void hideBackButton() {
    Button backButton =  (Button) findViewById(
            AppUtils.getViewId(this, "zclicker_backButton"));
    backButton.setVisibility(View.GONE);
    updateTitleBar();
  }

  /**
   * Set back button enabled.
   * @param enabled Enabled or not
   */
  public final void setBackButtonEnabled(boolean enabled) {
    Button backButton = (Button) findViewById(
        AppUtils.getViewId(this, "zclicker_backButton"));
    if (backButton != null) {
      backButton.setEnabled(enabled);
    }
  }

  @Override
  public void onClick(View v) {
    // The return button exits the same way the back key does once history is empty. Here, though,
    // the standalone branch starts the view intent without checking canOpenUrl first.
    if (v instanceof Button) {
      if (v.getId() == AppUtils.getViewId(this, "zclicker_returnButton")) {
        final SharedPreferences prefs = getSharedPreferences(
            "jp.co.velralio.tamago.clicker_preferences", MODE_PRIVATE);
        if (prefs.getBoolean("pref_is_standalone", true)) {
          final String url = AppUtils.getCaller(this);
          
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(url));
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
          
          AppUtils.clearSettings(this);
        }
        ClickerApplication.setReady(false);
        finish();
      } else if (v.getId() ==  AppUtils.getViewId(this, "zclicker_backButton")) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops the current child's entire fragment back
        // stack. The cast requires the current tab child to be a FragmentActivity.
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        ((FragmentActivity) currentActivity).getSupportFragmentManager().popBackStack(null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }

    }
  }

}
