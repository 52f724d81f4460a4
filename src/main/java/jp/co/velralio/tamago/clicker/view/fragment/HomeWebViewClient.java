/*
 * Watches page loads in a home web fragment's WebView and falls back to a failed state when the
 * network is down or a load errors. onPageStarted clears forceHomeUrl and resets at once when
 * offline; resetWebView sets that flag, so onPageFinished resets again when the aborted load
 * completes. Links stay in the WebView only when home navigation is allowed with a network, or
 * when a page is already active; otherwise they go to an external app and the view reloads the
 * home URL.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class HomeWebViewClient extends WebViewClient {
    final HomeWebFragment fragment;

    HomeWebViewClient(HomeWebFragment homeWebFragment) {
        this.fragment = homeWebFragment;
    }

    /**
     * Shared by the SSL, error, offline and forced paths: it stops and blanks the view, shows the
     * failed state and sets forceHomeUrl.
     */
    private void resetWebView(WebView webView) {
        webView.stopLoading();
        webView.clearView();
        webView.invalidate();
        this.fragment.showFailedState();
        this.fragment.forceHomeUrl = true;
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        this.fragment.loadingLayout.setVisibility(View.VISIBLE);
        this.fragment.forceHomeUrl = false;
        if (!this.fragment.isNetworkAvailable()) {
            resetWebView(webView);
        }
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        this.fragment.loadingLayout.setVisibility(View.GONE);
        if (this.fragment.forceHomeUrl) {
            resetWebView(webView);
        }
    }

    @Override
    public final void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error) {
        resetWebView(webview);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        resetWebView(view);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
        boolean handled = false;
        // Returning false lets the WebView load the URL itself.
        if ((this.fragment.homeNavigationAllowed && this.fragment.isNetworkAvailable()) || this.fragment.pageActive) {
            return handled;
        }
        // Open the link in an external app and return the view to the home page.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            this.fragment.getActivity().startActivity(intent);
        } catch (Exception e) {
            return handled;
        }
        // With pageActive set, later calls, including the one for homeUrl itself, return false and
        // load in place; true tells the WebView not to load the tapped URL.
        this.fragment.pageActive = true;
        webview.loadUrl(this.fragment.homeUrl);
        return true;
    }
}
