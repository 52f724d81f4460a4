/*
 * Drives a web display fragment's WebView, keeping its progress indicator, stop and refresh toggle
 * and back and forward buttons in step with each load, and turning authentication, login and SSL
 * requests into alerts. onPageStarted shows progress and the stop button; onPageFinished reverses
 * that, reports a pending URL that ended on about:blank, and records whether a URL loaded. The
 * client is also the click listener for the failure alert it raises, so Yes on that alert hands
 * the page to an external app. Every link stays inside the WebView.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import jp.co.velralio.tamago.clicker.util.AppUtils;

final class WebDisplayClient extends WebViewClient implements DialogInterface.OnClickListener {
    final WebDisplayFragment fragment;
    WebDisplayFragment target;

    public WebDisplayClient(WebDisplayFragment webDisplayFragment, WebDisplayFragment webDisplay) {
        this.fragment = webDisplayFragment;
        this.target = webDisplay;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    private void showLoadFailure() {
        // Skipped when the fragment is detached, since the string lookups and the alert both need
        // its activity.
        if (this.fragment.getActivity() != null) {
            this.fragment.hideProgress();
            this.fragment.webView.stopLoading();
            this.fragment.webView.clearView();
            this.fragment.webView.invalidate();
            // Resource IDs are resolved by resource name through AppUtils instead of generated
            // constants.
            int messageId = AppUtils.getStringId(this.fragment.getActivity(),
                    "zclicker_ids_err_msg_cannot_open_url");
            int yesId = AppUtils.getStringId(this.fragment.getActivity(),
                    "zclicker_ids_lbl_yes");
            int noId = AppUtils.getStringId(this.fragment.getActivity(),
                    "zclicker_ids_lbl_no");
            // Passing this client as the listener routes the Yes and No presses back to onClick
            // below.
            this.fragment.showAlert(messageId, yesId, noId, this);
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.fragment.hideProgress();
        // A pending URL that ends up on about:blank is taken as a page that could not open; this
        // OK dialog also uses this client, but onClick only acts on the fragment's alertDialog.
        if (this.fragment.webView.getUrl() != null && this.fragment.webView.getUrl().trim().equals(
                "about:blank") && this.fragment.hasPendingUrl) {
            AppUtils.showOkDialog(this.fragment.getActivity(), this,
                    this.fragment.getString(AppUtils.getStringId(this.fragment.getActivity(),
                    "zclicker_ids_err_msg_cannot_open_page")));
        }
        // Cleared on every finish, so the check above fires at most once each time hasPendingUrl
        // is set.
        this.fragment.hasPendingUrl = false;
        boolean haveLoaded = false;
        // Both buttons must exist before either is toggled, so a layout missing one keeps both as
        // they are.
        if (!(this.fragment.stopButton == null || this.fragment.refreshButton == null)) {
            // The reverse of onPageStarted.
            this.fragment.stopButton.setVisibility(View.GONE);
            this.fragment.refreshButton.setVisibility(View.VISIBLE);
        }
        if (this.fragment.backButton != null) {
            // Enablement follows the WebView history; on the first page canGoBack is false, so
            // back is disabled.
            this.fragment.setButtonEnabled(this.fragment.backButton, this.fragment.webView.canGoBack());
        }
        if (this.fragment.forwardButton != null) {
            this.fragment.setButtonEnabled(this.fragment.forwardButton, this.fragment.webView.canGoForward());
        }
        String currentUrl = this.fragment.webView.getUrl();
        // A null or empty URL leaves finishedLoading false, so currentUrl keeps its previous
        // value.
        if (!(currentUrl == null || currentUrl.isEmpty())) {
            haveLoaded = true;
        }
        this.fragment.finishedLoading = haveLoaded;
        if (this.fragment.finishedLoading) {
            // getOriginalUrl gives the URL first requested for this page, before any redirects.
            this.fragment.currentUrl = this.fragment.webView.getOriginalUrl();
        }
    }

    @Override
    public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                String host, String realm) {
        // The handler is left unanswered; the load is stopped and the failure alert offering an
        // external app is shown instead.
        showLoadFailure();
    }

    @Override
    public final void onReceivedLoginRequest(WebView view, String realm,
                                             String account, String args) {
        showLoadFailure();
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling the handler refuses to proceed with the failing certificate.
        handler.cancel();
        if (this.fragment.getActivity() != null) {
            this.fragment.hideProgress();
            this.fragment.webView.stopLoading();
            this.fragment.webView.clearView();
            this.fragment.webView.invalidate();
            // Unlike the other failure path, this alert passes -1 for the second label and no
            // listener, so onClick never runs for it and no external app is offered.
            this.fragment.showAlert(AppUtils.getStringId(this.fragment.getActivity(),
                    "zclicker_ids_err_msg_cannot_open_url_generic"),
                    AppUtils.getStringId(this.fragment.getActivity(), "zclicker_ids_lbl_ok"),
                    -1,
                    null);
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        this.fragment.showProgress();
        if (!(this.fragment.stopButton == null || this.fragment.refreshButton == null)) {
            this.fragment.stopButton.setVisibility(View.VISIBLE);
            this.fragment.refreshButton.setVisibility(View.GONE);
        }
        if (this.fragment.backButton != null) {
            this.fragment.setButtonEnabled(this.fragment.backButton, this.fragment.webView.canGoBack());
        }
        if (this.fragment.forwardButton != null) {
            this.fragment.setButtonEnabled(this.fragment.forwardButton, this.fragment.webView.canGoForward());
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the fragment's own alert can open the external app and clear alertDisplayed; any
        // other dialog is just dismissed.
        if (dialog.equals(this.fragment.alertDialog)) {
            // The Yes button of the load-failure alert.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                this.fragment.openInExternalApp();
            }
            // Reset whichever button was pressed.
            this.fragment.alertDisplayed = false;
        }
        dialog.dismiss();
    }
}
