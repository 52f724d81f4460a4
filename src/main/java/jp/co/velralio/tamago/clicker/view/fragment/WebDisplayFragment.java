/*
 * Shows a page in an HTML5WebView with a back, forward, refresh, stop and action toolbar. onCreate
 * takes the URL from the intent data, and the title and action-button flag from the
 * "links"/"linkIdx" or "link" extras or from saved state. onCreateView, which must run after it,
 * builds and configures the web view and either restores its saved state or loads the URL.
 * onResume and onPause apply the intent's header, footer and fullscreen options and resume or
 * pause the web view. Alert state and the edited link survive recreation through the saved bundle,
 * and bookmark callbacks return the selected link as the activity result.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;
import jp.co.velralio.tamago.clicker.view.dialog.CategoryListener;

import org.itri.html5webview.HTML5WebView;

/**
 * A fragment for displaying the clicked URL, image, and video.
 */
public final class WebDisplayFragment extends Fragment implements
        DialogInterface.OnClickListener, View.OnClickListener, CategoryListener {

    /** Current and original URL string. */
    String currentUrl, url;
    /** Webpage display title. */
    String title;
    /** Provides progress reporting. */
    ProgressBar progressBar;
    /** Provides embedded web browsing. */
    public HTML5WebView webView;

    /*
     * UI.
     */
    ImageButton backButton, forwardButton, refreshButton, stopButton,
    actionButton;
    /**
     * Latest alert shown by showAlert; a new alert dismisses the old one, and both the dismiss
     * listener and onClick compare dialogs against this field so only the current one counts.
     */
    AlertDialog alertDialog;
    private ActionDialog actionDialog;

    /** Indicates if an alert message dialog is displayed. */
    boolean alertDisplayed;
    /** Indicates the message resource ID of the alert dialog. */
    int alertMessageId;
    /** Indicates whether finished loading is completed or not */
    boolean finishedLoading;
    /** Indicates whether a URL requested through loadUrl has not finished loading yet. */
    boolean hasPendingUrl;
    /** Indicates whether the action button is shown. */
    boolean enableActionButton;
    /** Indicates if the currently viewed object is from locally stored content. */
    boolean localContent;

    /**
     * Tint that setButtonEnabled puts on disabled buttons; resolved by name in onCreate.
     */
    int highlightColor;
    /**
     * The hosting activity, set in onCreate; showAlert builds its dialogs with it.
     */
    Context context;
    /** Indicates whether the contents of the webview can be displayed. */
    boolean webReady;

    /**
     * Root of the inflated layout, kept so the toolbar can be hidden after setup.
     */
    private View fragmentView;
    private boolean hideToolbar;
    /** Indicates whether WebView fullscreen mode feature is enabled or not. */
    private boolean fullscreenEnabled;
    /** Indicates whether WebDisplay header is enabled or not. */
    private boolean headerEnabled;
    /** Indicates whether WebDisplay footer is enabled or not. */
    private boolean footerEnabled;

    /** Link whose note was edited; returned as the activity result. */
    Link link;

    /**
     * Constructor.
     */
    public WebDisplayFragment() {
        // Fields start cleared and the action button starts enabled; onCreate and onCreateView
        // fill in the real values.
        this.context = null;
        this.webView = null;
        this.progressBar = null;
        this.localContent = false;
        this.webReady = false;
        this.url = null;
        this.title = null;
        this.alertDialog = null;
        this.actionDialog = null;
        this.alertDisplayed = false;
        this.alertMessageId = 0;
        this.currentUrl = null;
        this.finishedLoading = false;
        this.enableActionButton = true;
        this.fragmentView = null;
        this.hideToolbar = false;
        this.fullscreenEnabled = false;
        this.headerEnabled = false;
        this.footerEnabled = false;
        this.link = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        // The disabled-button tint is looked up by resource name through AppUtils, as are all
        // layouts, views, strings and dimensions here.
        this.highlightColor = getActivity().getResources().getColor(
                AppUtils.getColorId(getActivity(),
                        "zclicker_highlight_transparent"));
        // The intent data is the page to show. Without it the activity is finished, but the rest
        // of onCreate still runs with url left null, so onCreateView loads nothing.
        if (getActivity().getIntent().getData() != null) {
            this.url = getActivity().getIntent().getData().toString();
        } else {
            Log.e(AppConstants.TAG, String.format("(%s) URL should not be null",
                    WebDisplayFragment.class.getSimpleName()));
            getActivity().finish();
        }

        // After recreation the saved bundle takes precedence over the intent extras. A link saved
        // there carries an edited note, so it is set again as the result of the new activity
        // instance.
        if (savedInstanceState != null) {
            this.localContent = savedInstanceState.getBoolean("isLocalContent");
            this.title = savedInstanceState.getString("title");
            this.enableActionButton = savedInstanceState.getBoolean(
                    "enableActionButton");
            this.link = savedInstanceState.getParcelable("link");
            if (this.link != null) {
                setResultLink();
            }
        } else {
            // The presence of each extra is checked on its own; when both exist, the list wins
            // below.
            boolean haveLinks = false;
            Bundle extras = getActivity().getIntent().getExtras();
            if ((extras != null)
                    && (extras.getParcelableArrayList("links")
                    != null)) {
                haveLinks = true;
            }

            boolean haveLink = false;
            if ((extras != null)
                    && (extras.getParcelable("link") != null)) {
                haveLink = true;
            }

            // If no links nor link is found, then we know the intent was created for the local content
            if (!haveLinks && !haveLink) {
                this.localContent = true;
            }

            // The title and action-button flag come from the entry at linkIdx, e.g. linkIdx 2 uses
            // the third link; a missing linkIdx reads as 0. External-only links hide the action
            // button.
            if (haveLinks) {
                final List<Link> links = extras
                        .getParcelableArrayList("links");
                final int linkIdx = extras.getInt("linkIdx");
                this.title = AppUtils.replaceCaretWithNewline(
                        links.get(linkIdx).getDisplayUrl());
                final Link link = links.get(linkIdx);
                this.enableActionButton = !link.isExternalOnly();
            } else if (haveLink) {
                final Link link = extras.getParcelable("link");
                this.title = AppUtils.replaceCaretWithNewline(
                        link.getDisplayUrl());
                // A single link sets the title and action flag the same way as a list entry.
                this.enableActionButton = !link.isExternalOnly();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Intent options are applied on each resume and reach views in the activity layout rather
        // than in this fragment's view.
        final Intent intent = getActivity().getIntent();
        if (intent != null) {

            // Set the title if there is one given
            final String customTitle = intent.
                    getStringExtra("KEY_CUSTOM_TITLE");
            // The custom title goes to the activity, which must be a WebDisplayActivity for this
            // cast to succeed.
            if (customTitle != null) {
                ((WebDisplayActivity) getActivity())
                .setTitleText(intent.getStringExtra(
                        "KEY_CUSTOM_TITLE"));
            }

            // Fullscreen defaults to on when the extra is absent; the fullscreen button, if the
            // layout has one, is shown or hidden to match.
            this.fullscreenEnabled = intent.
                    getBooleanExtra(
                            "KEY_ENABLE_WEBVIEW_FULLSCREEN", true);
            final ImageButton fullscreenButton = (ImageButton) getActivity().
                    findViewById(AppUtils.getViewId(getActivity(),
                            "zclicker_imageButtonFullscreen"));
            if (fullscreenButton != null) {
                if (!this.fullscreenEnabled) {
                    fullscreenButton.setVisibility(View.GONE);
                } else {
                    fullscreenButton.setVisibility(View.VISIBLE);
                }
            }

            // If to display the header and footer of web display
            this.headerEnabled = intent.getBooleanExtra(
                    "KEY_ENABLE_WEBDISPLAY_HEADER", false);
            // Header and footer default to hidden. The header's version label reads the
            // app-version prefix string followed by the KEY_WEBDISPLAY_HEADER_APP_VER extra.
            if (this.headerEnabled) {
                final LinearLayout header = (LinearLayout) getActivity().
                        findViewById(AppUtils.getViewId(getActivity(),
                                "zclicker_webDisplayHeader"));
                header.setVisibility(View.VISIBLE);
                final String appVer = intent.getStringExtra(
                        "KEY_WEBDISPLAY_HEADER_APP_VER");
                final TextView appVerView = (TextView) header.findViewById(
                        AppUtils.getViewId(getActivity(),
                                "zclicker_webDisplayHeaderVer"));
                if (appVerView != null) {
                    appVerView.setText(getActivity().getResources().getString(
                            AppUtils.getStringId(
                                    getActivity(),
                                    "zclicker_ids_lbl_app_ver_prefix"))
                                    + appVer);
                }
            }
            this.footerEnabled = intent.getBooleanExtra(
                    "KEY_ENABLE_WEBDISPLAY_FOOTER", false);
            if (this.footerEnabled) {
                final LinearLayout header = (LinearLayout) getActivity().
                        findViewById(AppUtils.getViewId(getActivity(),
                                "zclicker_webDisplayFooter"));
                header.setVisibility(View.VISIBLE);
            }
        }

        // Resume the WebView subsystem
        // Use reflections to access the onResume method
        try {
            // onResume is looked up by name on HTML5WebView and invoked on webView; any failure,
            // such as the method not existing, is swallowed so resuming continues.
            final Class<?> noparams[] = {};
            final Class webViewCls = Class.forName(
                    "org.itri.html5webview.HTML5WebView");
            final Method webViewOnResumeMethod = webViewCls
                    .getMethod("onResume", noparams);
            webViewOnResumeMethod.invoke(this.webView, (Object[]) null);
        } catch (final Exception e) {
            // Do nothing
        }
        // resumeTimers runs even when the reflective call failed; it undoes the pauseTimers from
        // onPause, which affects every WebView in the process.
        this.webView.resumeTimers();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause the WebView subsystem
        // Use reflections to access the onPause method
        try {
            // Mirror of onResume: a reflective onPause with errors ignored, then timers paused.
            final Class<?> noparams[] = {};
            final Class webViewCls = Class.forName(
                    "org.itri.html5webview.HTML5WebView");
            final Method webViewOnPauseMethod = webViewCls
                    .getMethod("onPause", noparams);
            webViewOnPauseMethod.invoke(this.webView, (Object[]) null);
        } catch (final Exception e) {
            // Do nothing
        }
        this.webView.pauseTimers();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout
        final View ret = inflater.inflate(AppUtils.getLayoutId(
                getActivity(), "zclicker_fragment_webdisplay"),
                container, false);
        this.fragmentView = ret;

        // localContent was settled in onCreate, which runs first, so the toolbar can be hidden
        // before its buttons are wired.
        if (this.localContent) {
            final ViewGroup toolbar = (ViewGroup)ret.findViewById(AppUtils.getViewId(getActivity(), "zclicker_webDisplayToolbar"));
            toolbar.setVisibility(View.GONE);
        }

        // Get controls
        backButton = (ImageButton) ret.findViewById(
                AppUtils.getViewId(getActivity(), "zclicker_webLinkBackIcon"));
        forwardButton = (ImageButton) ret.findViewById(
                AppUtils.getViewId(getActivity(),
                        "zclicker_webLinkForwardIcon"));
        refreshButton = (ImageButton) ret.findViewById(
                AppUtils.getViewId(getActivity(),
                        "zclicker_webLinkRefreshIcon"));
        stopButton = (ImageButton) ret.findViewById(
                AppUtils.getViewId(getActivity(), "zclicker_webLinkStopIcon"));
        actionButton = (ImageButton) ret.findViewById(
                AppUtils.getViewId(getActivity(),
                        "zclicker_webLinkActionIcon"));

        // Set listeners
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        // Disable buttons
        setButtonEnabled(backButton, false);
        // Together with the back button above, forward starts tinted and non-clickable through
        // setButtonEnabled.
        setButtonEnabled(forwardButton, false);

        // Hidden for external-only links, as decided in onCreate or restored from saved state.
        if (!this.enableActionButton) {
            actionButton.setVisibility(View.GONE);
        }

        // Show content
        this.webReady = false;
        // The web view is built against this layout and is given resource ids for the main
        // content, the fullscreen custom-content container, a media-player drawable and a
        // video-loading layout, all resolved by name.
        this.webView = new HTML5WebView(getActivity(), ret, AppUtils.
                getViewId(getActivity(),
                        "zclicker_main_content"), AppUtils.getViewId(
                        getActivity(),
                        "zclicker_fullscreen_custom_content"),
                        AppUtils.getDrawableId(
                                getActivity(),
                                "zclicker_android_img_media_player"),
                                AppUtils.getLayoutId(
                                        getActivity(),
                                        "zclicker_video_loading_progress"));

        // For local content only the bottom padding of the content frame is replaced, by the
        // zclicker_web_display_bottom_padding dimension; left, top and right keep their current
        // values.
        if (this.localContent) {
            final FrameLayout contentHolder = this.webView.a();
            final int left = contentHolder.getPaddingLeft();
            final int top = contentHolder.getPaddingTop();
            final int right = contentHolder.getPaddingRight();
            final int bottom = (int)getActivity().getResources().getDimension(
                AppUtils.getDimenId(getActivity(), "zclicker_web_display_bottom_padding"));
            contentHolder.setPadding(left, top, right, bottom);
        }

        this.progressBar = (ProgressBar) ret.findViewById(
                AppUtils.getViewId(getActivity(),
                        "zclicker_progressBar"));
        // Zoom defaults to on. When it is off, the page starts at 100 percent scale, zoom support
        // and controls are off and the wide viewport is not used.
        final boolean zoomEnabled = getActivity().getIntent().getBooleanExtra(
                "KEY_ENABLE_WEBDISPLAY_ZOOM", true);
        if (!zoomEnabled) {
            this.webView.setInitialScale(100);
        }

        final boolean useScaledFonts = getActivity().getIntent().getBooleanExtra(
                "KEY_ENABLE_WEBDISPLAY_SCALED_FONTS", false);
        // Text zoom follows the system font scale as a whole percentage, e.g. a fontScale of 1.5
        // gives setTextZoom(150); any fraction of a percent is truncated.
        if (useScaledFonts) {
            float userScale = getResources().getConfiguration().fontScale;
            this.webView.getSettings().setTextZoom((int)(userScale * 100f));
        }
        
        // JavaScript and DOM storage are enabled for every page, while zoom support follows the
        // intent flag.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.webView.getSettings().setDefaultZoom(
                    WebSettings.ZoomDensity.FAR);
        }

        // Enable HTML5 DOM storage
        this.webView.getSettings().setDomStorageEnabled(true);

        // Install a custom WebViewClient to handle URL processing
        this.webView.setWebViewClient(new WebDisplayClient(this, this));
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Enable and configure caching
        final String cacheDir = getActivity().getApplicationContext().
                getCacheDir().getAbsolutePath();
        this.webView.getSettings().setAllowFileAccess(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // The page to show after recreation is the last current URL from the bundle, otherwise the
        // original URL.
        if (savedInstanceState != null && savedInstanceState.getString(
                "currUrl") != null) {
            currentUrl = savedInstanceState.getString("currUrl");
        } else {
            currentUrl = url;
        }

        // onSaveInstanceState always writes webStateSaved, so any recreation restores the web
        // view's saved state; a page that had not finished loading is requested again from
        // currentUrl.
        if (savedInstanceState != null && savedInstanceState.getBoolean(
                "webStateSaved", false)) {
            finishedLoading = savedInstanceState.getBoolean("finishedLoading");
            webView.restoreState(savedInstanceState);

            if (!finishedLoading) {
                loadUrl(currentUrl);
            }
        } else if (this.url != null) {
            // On first creation the intent URL is loaded, unless onCreate found none.
            loadUrl(this.url);
        }

        // Display the alert dialog if there was one on screen prior to activity recreation
        if ((savedInstanceState != null) && (savedInstanceState.getBoolean(
                "alertDisplayed", false))) {
            // The cannot-open-URL message is rebuilt with yes and no buttons handled by this
            // fragment, so yes still opens the URL externally; any other message gets only a yes
            // button with no listener.
            final int messageId = savedInstanceState.getInt("alertMessageId",
                    0);
            if (messageId == AppUtils.getStringId(getActivity(),
                    "zclicker_ids_err_msg_cannot_open_url")) {
                final int posId = AppUtils.getStringId(getActivity(),
                        "zclicker_ids_lbl_yes");
                final int negId = AppUtils.getStringId(getActivity(),
                        "zclicker_ids_lbl_no");
                showAlert(messageId, posId, negId, this);
            } else {
                final int posId = AppUtils.getStringId(getActivity(),
                        "zclicker_ids_lbl_yes");
                showAlert(messageId, posId, -1, null);
            }
        }

        if (this.hideToolbar && (this.fragmentView != null)) {
            final View toolbar = this.fragmentView.findViewById(AppUtils.
                    getViewId(getActivity(), "zclicker_webDisplayToolbar"));
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        }

        return ret;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current webview state
        outState.putBoolean("webStateSaved", true);
        // The webStateSaved flag written just above tells onCreateView to call restoreState with
        // this bundle instead of loading afresh.
        this.webView.saveState(outState);
        outState.putBoolean("alertDisplayed", this.alertDisplayed);
        outState.putInt("alertMessageId", this.alertMessageId);
        outState.putBoolean("isLocalContent", this.localContent);
        outState.putString("title", this.title);
        outState.putString("currUrl", this.currentUrl);
        outState.putBoolean("finishedLoading", this.finishedLoading);
        outState.putBoolean("enableActionButton", this.enableActionButton);
        // The link is only present after a bookmark change, and onCreate puts it back as the
        // activity result.
        if (this.link != null) {
            outState.putParcelable("link", this.link);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Release video chrome client
        this.webView.setWebChromeClient(null);

        // Dismiss the alert dialog if it is displayed
        if (this.alertDisplayed) {
            // onSaveInstanceState has already stored alertDisplayed by this point, so the alert
            // dismissed here is shown again by onCreateView after recreation.
            this.alertDialog.dismiss();
        }
    }

    /*
     * WebView display.
     */

    /**
     * Forces the progress bar to be hidden.
     */
    final void hideProgress() {
        // Both progress methods need onCreateView to have run, since progressBar is null before
        // it.
        this.progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the progress bar.
     */
    final void showProgress() {
        this.progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * @param theUrl
     *            the url for the webview to load
     */
    private void loadUrl(final String theUrl) {
        // Each load replaces url, so openInExternalApp and the action dialog's origUrl refer to
        // the most recently requested link rather than the intent URL.
        this.url = theUrl;
        this.hasPendingUrl = true;
        this.webView.loadUrl(theUrl);
    }

    /**
     * Opens the original or current URL in an installed application. If no
     * suitable application is installed, then the error is logged.
     */
    public final void openInExternalApp() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses url, which loadUrl replaces on each request.
        intent.setData(Uri.parse(this.url));
        try {
            // Start the default application for displaying the given URL
            startActivity(intent);
        } catch (final ActivityNotFoundException exception) {
            Log.e(AppConstants.TAG, exception.getLocalizedMessage(),
                    exception);
        }
    }

    /*
     * Alert dialog.
     */

    /**
     * Shows a message dialog.
     *
     * @param messageId
     *            the string.xml message ID to display
     * @param positiveBtnText
     *            the positive button text
     * @param negativeBtnText
     *            the negative button text
     * @param listener
     *            the handler implementation
     */
    public final void showAlert(final int messageId, final int positiveBtnText,
            final int negativeBtnText, final DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setMessage(messageId);
        builder.setPositiveButton(positiveBtnText, listener);
        // -1 means no negative button; both buttons share the same listener, which may be null.
        if (negativeBtnText != -1) {
            builder.setNegativeButton(negativeBtnText, listener);
        }

        // Only one alert is kept open: the previous one is dismissed before the field is replaced.
        if (this.alertDialog != null) {
            this.alertDialog.dismiss();
        }
        this.alertDialog = builder.create();
        this.alertDialog.setCanceledOnTouchOutside(false);
        // However the current alert closes (a button without a listener, the back key), it is no
        // longer displayed.
        this.alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // A dismissed older alert no longer equals the field, so it cannot clear the flag
                // that belongs to the alert replacing it.
                if (dialog.equals(WebDisplayFragment.this.alertDialog)) {
                    WebDisplayFragment.this.alertDisplayed = false;
                }
            }
        });
        this.alertDialog.show();

        // Save the display state
        this.alertDisplayed = true;
        // Recorded for onSaveInstanceState, so onCreateView can show the same message again after
        // recreation.
        this.alertMessageId = messageId;
    }

    /*
     * Links handling.
     */

    /**
     * Called by {@link WebLinksFragment} after creating its view; does nothing.
     */
    public static void notifyLinksChanged() {
    }

    /**
     * Called by {@link WebLinksFragment} after creating its view; does nothing.
     */
    public static void notifyLinksCleared() {
    }

    /**
     * @param linkUrl
     *            the link's URL
     * @param link
     *            the link information from the database
     */
    public final void openLink(final String linkUrl, final Link link) {
        // Load the given link URL
        loadUrl(linkUrl);
        link.hasNote();
    }

    /*
     * Event handlers.
     */

    /*
     * (non-Javadoc)
     * @see
     * android.content.DialogInterface.OnClickListener#onClick(android.content
     * .DialogInterface, int)
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int button) {
        // Only the tracked alert opens the URL externally, and only on the positive button; either
        // of its buttons clears alertDisplayed. Any other dialog is just dismissed.
        if (dialog.equals(this.alertDialog)) {
            if (button == DialogInterface.BUTTON_POSITIVE) {
                openInExternalApp();
            }
            this.alertDisplayed = false;
        }

        dialog.dismiss();
    }

    @Override
    public final void onClick(final View view) {
        // View ids are resolved by name on each click and compared in turn; an unmatched id is
        // logged.
        final int id = view.getId();

        if (id == AppUtils.getViewId(getActivity(), "zclicker_webLinkBackIcon")) {
            // Back and forward do nothing when the web view has no history in that direction.
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            }
        } else if (id == AppUtils.getViewId(getActivity(), "zclicker_webLinkForwardIcon")) {
            if (this.webView.canGoForward()) {
                this.webView.goForward();
            }
        } else if (id == AppUtils.getViewId(getActivity(), "zclicker_webLinkRefreshIcon")) {
            // If the web view has no URL yet, the current URL (or the original when none is set)
            // is loaded; otherwise the loaded page is reloaded.
            if (this.currentUrl == null) {
                this.currentUrl = this.url;
            }

            final String viewUrl = this.webView.getUrl();
            if ((viewUrl == null) || viewUrl.isEmpty()) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        } else if (id == AppUtils.getViewId(getActivity(), "zclicker_webLinkStopIcon")) {
            this.webView.stopLoading();
        } else if (id == AppUtils.getViewId(getActivity(), "zclicker_webLinkActionIcon")) {
            // The action dialog gets the selected link and its bookmark state only when the links
            // fragment is in the layout; the original URL and the external-app flag are always
            // passed, and this fragment is set as its target.
            final Bundle args = new Bundle();

            // Lookup selected link
            final WebLinksFragment linksFragment = (WebLinksFragment) getFragmentManager()
                    .findFragmentById(AppUtils.getViewId(getActivity(),
                            "zclicker_fragment_webLinks"));
            if (linksFragment != null) {
                final Link selectedLink = linksFragment.getSelectedLink();
                // isBookmarked is true exactly when the selected link has a note.
                args.putBoolean("isBookmarked",
                        selectedLink.hasNote());
                args.putParcelable("link", selectedLink);
            }
            args.putBoolean("isExtAppEnabled", true);
            args.putString("origUrl", this.url);
            this.actionDialog = new ActionDialog();
            this.actionDialog.setArguments(args);
            this.actionDialog.setTargetFragment(this, 0);
            this.actionDialog
            .show(getFragmentManager(), "ActionDialog");
        } else {
            Log.e(AppConstants.TAG, String.format(
                    "(%s) action not yet supported",
                    WebDisplayFragment.class.getSimpleName()));
        }
    }

    @Override
    public final void onBookmarked(final String name) {
        // Lookup selected link
        final WebLinksFragment linksFragment = (WebLinksFragment) getFragmentManager().findFragmentById(
                AppUtils.getViewId(getActivity(), "zclicker_fragment_webLinks"));
        // Does nothing when the links fragment is absent; otherwise the selected link takes the
        // given name as its note, is kept in link and becomes the activity result.
        if (linksFragment != null) {
            this.link = linksFragment.getSelectedLink();
            this.link.setNote(name);
            setResultLink();
        }
    }

    @Override
    public final void onUnbookmarked() {
        // Lookup selected link
        final WebLinksFragment linksFragment = (WebLinksFragment) getFragmentManager().findFragmentById(
                AppUtils.getViewId(getActivity(), "zclicker_fragment_webLinks"));
        // Same as onBookmarked, except the note is cleared to null.
        if (linksFragment != null) {
            this.link = linksFragment.getSelectedLink();
            this.link.setNote(null);
            setResultLink();
        }
    }

    private void setResultLink() {
        // Each call replaces the activity result with an intent holding link under "link", using
        // result code 1048576.
        final Intent result = new Intent();
        result.putExtra("link", this.link);
        getActivity().setResult(1048576, result);
    }

    void setButtonEnabled(final ImageButton button, final boolean enabled) {
        // Disabled buttons are tinted with highlightColor; enabling clears the filter.
        if (!enabled) {
            button.setColorFilter(this.highlightColor);
        } else {
            button.setColorFilter(null);
        }
        button.setEnabled(enabled);
    }
}
