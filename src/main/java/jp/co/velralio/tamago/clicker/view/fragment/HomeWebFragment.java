/*
 * Shows a configured home URL in a HomeWebView and swaps to a failure layout with a retry button
 * when there is no network or no URL. onCreate reads the URL from settings and two flags from a
 * raw JSON resource; onCreateView configures the web view, restores saved state and starts the
 * load; reloadHome and retryIfFailed let callers load the page again. The open-external button
 * goes through showAlert, whose yes button hands the current or home URL to another app, and
 * alertShowing with alertMessageId lets a recreated fragment show the dialog again. A touch clears
 * pageActive when home navigation is not allowed.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.custom.HomeWebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class HomeWebFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, DialogInterface.OnClickListener {

    Context context;

    String homeUrl;

    boolean openExternalEnabled = false;

    Button retryButton;

    ImageButton openExternalButton;

    LinearLayout failedLayout;

    LinearLayout loadingLayout;

    HomeWebView webView;

    boolean homeNavigationAllowed = false;

    private AlertDialog alertDialog = null;

    boolean alertShowing = false;

    /**
     * True after the last load attempt ended in the failure state; retryIfFailed reloads only in
     * that case.
     */
    boolean reloadPending;

    /**
     * When true, the confirmed external open uses homeUrl instead of the page's original URL.
     */
    boolean forceHomeUrl;

    int unusedCounter = 0;

    int alertMessageId = 0;

    boolean pageActive = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // Defaults to an empty string, which loadUrlOrShowFallback treats like a missing URL.
        homeUrl = AppUtils.getSettingString(context, "HomeURL", "");

        final String rawSettings = (String) AppUtils.readRawResource(context, "zclicker_settings");
        // A missing or empty resource leaves both flags false; a parse error or missing key is
        // logged and leaves any flag not yet read at false.
        if (rawSettings != null && rawSettings.length() > 0) {
            try {
                // A top-level value that is not a JSON object throws ClassCastException, caught
                // below.
                final JSONObject json = (JSONObject) new JSONTokener(rawSettings).nextValue();
                homeNavigationAllowed = json.getBoolean("HomeNavigationAllowed");
                openExternalEnabled = json.getBoolean("ShowHomeScreenOpenInExternalButton");
            } catch (JSONException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            } catch (ClassCastException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        webView.clearView();
        webView.invalidate();
        // alertShowing stays as saved, so a recreated fragment shows the confirmation again.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(AppUtils.getLayoutId(getActivity(), "zclicker_fragment_homeweb"), container, false);

        webView = (HomeWebView) view.findViewById(AppUtils.getViewId(getActivity(), "zclicker_webViewHome"));
        loadingLayout = (LinearLayout) view.findViewById(AppUtils.getViewId(getActivity(), "zclicker_layoutLoadingHomeWeb"));

        openExternalButton = (ImageButton) view.findViewById(AppUtils.getViewId(getActivity(), "zclicker_imageButtonOpenInIconHomeWeb"));
        openExternalButton.setOnClickListener(this);

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if (!openExternalEnabled) {
            openExternalButton.setVisibility(View.INVISIBLE);
        }

        failedLayout = (LinearLayout) view.findViewById(AppUtils.getViewId(getActivity(), "zclicker_layoutFailedToLoad"));
        retryButton = (Button) view.findViewById(AppUtils.getViewId(getActivity(), "zclicker_buttonRetryHomeWeb"));
        retryButton.setOnClickListener(this);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // ZoomDensity is used only before KitKat; later versions fit the page with a wide viewport
        // and overview mode instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else {
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
        }

        webView.setWebViewClient(new HomeWebViewClient(this));
        webView.setWebChromeClient(new HomeWebChromeClient(this));

        webView.setInitialScale(100);

        // The web state is present only if loading had finished when it was saved, as
        // onSaveInstanceState checks.
        if (savedInstanceState != null && savedInstanceState.getBoolean("webStateSaved", false)) {
            webView.restoreState(savedInstanceState);
        }

        // Rebuilds the confirmation dialog that was open when the state was saved, with the same
        // message.
        if (savedInstanceState != null && savedInstanceState.getBoolean("alertDisplayed", false)) {
            showAlert(savedInstanceState.getInt("alertMessageId", 0));
        }

        webView.setOnURLTouchListener(this);

        pageActive = true;

        // The home URL is loaded even after restoreState, so a restored page is replaced by a
        // fresh load.
        loadUrlOrShowFallback(homeUrl);

        return view;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The web state is saved only once the loading overlay is hidden, so a half-loaded page is
        // not restored.
        if (loadingLayout.getVisibility() == View.GONE) {
            outState.putBoolean("webStateSaved", true);
            webView.saveState(outState);
        }

        outState.putBoolean("alertDisplayed", alertShowing);
        outState.putInt("alertMessageId", alertMessageId);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Update Title bar
        getActivity().setTitle(AppUtils.getAppShortName(getActivity().getApplicationContext()));
    }

    /**
     * Example: a URL of "  " trims to empty, so the failure layout is shown and reloadPending
     * becomes true even with a network.
     */
    private void loadUrlOrShowFallback(String url) {
        // The failure layout is hidden first, so a retry starts from the web view again.
        failedLayout.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        if (isNetworkAvailable() && url != null && !url.trim().isEmpty()) {
            reloadPending = false;
            webView.loadUrl(url);
        } else {
            reloadPending = true;
            showFailedState();
        }
    }

    public final void reloadHome() {
        // A null homeUrl makes reload a no-op, leaving reloadPending unchanged.
        if (homeUrl != null) {
            pageActive = true;
            loadUrlOrShowFallback(homeUrl);
        }
    }

    public final void retryIfFailed() {
        if (reloadPending) {
            reloadHome();
        }
    }

    private void showAlert(int messageId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageId);
        builder.setPositiveButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_yes"), this);
        builder.setNegativeButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_no"), this);
        // Dismissing any earlier dialog keeps at most one confirmation on screen.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        // Both values feed onSaveInstanceState so the dialog can be shown again after recreation.
        alertShowing = true;
        alertMessageId = messageId;
    }

    final boolean isNetworkAvailable() {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    final void showFailedState() {
        loadingLayout.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        // Loading is stopped and the view cleared so a late page does not appear behind the
        // failure layout.
        webView.stopLoading();
        webView.clearView();
        webView.refreshDrawableState();
        // Refresh
        webView.invalidate();
        failedLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onClick(View view) {
        if (view.equals(openExternalButton)) {
            showAlert(AppUtils.getStringId(getActivity(), "zclicker_ids_conf_open_external"));
        } else if (view.equals(retryButton)) {
            reloadHome();
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the current confirmation dialog is handled; other dialogs routed here are ignored.
        if (dialog.equals(alertDialog)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The original URL comes from the web view and falls back to homeUrl when it is
                // null.
                String url = webView.getOriginalUrl();
                if (url == null || forceHomeUrl) {
                    url = homeUrl;
                }

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }
            }
            alertShowing = false;
            dialog.dismiss();
        }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only ACTION_DOWN is looked at; when home navigation is not allowed, pageActive
                // is cleared until reloadHome sets it again.
                if (!homeNavigationAllowed) {
                    pageActive = false;
                }
                break;
        }
        // Do not consume the event
        return false;
    }
}
