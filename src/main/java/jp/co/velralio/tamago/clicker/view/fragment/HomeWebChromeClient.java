/*
 * Ties the visibility of a home web fragment's loading overlay to the page progress that the
 * WebView reports.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class HomeWebChromeClient extends WebChromeClient {
    final HomeWebFragment fragment;

    HomeWebChromeClient(HomeWebFragment homeWebFragment) {
        this.fragment = homeWebFragment;
    }

    @Override
    public final void onProgressChanged(WebView webview, int progress) {
        // Only a full 100 hides the overlay; any lower value, including 0, shows it again, so each
        // new load brings it back.
        if (progress == 100) {
            fragment.loadingLayout.setVisibility(View.GONE);
        } else {
            fragment.loadingLayout.setVisibility(View.VISIBLE);
        }
    }
}
