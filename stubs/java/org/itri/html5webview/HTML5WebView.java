/*
 * Stand-in replacement for the outside HTML5WebView library class, which no package registry
 * serves: a WebView that places itself in the main content frame of the given layout.
 */
package org.itri.html5webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class HTML5WebView extends WebView {

    private final FrameLayout contentView;

    /**
     * @param root layout holding the frames
     * @param mainContentId id of the frame the web view goes in
     * @param fullscreenCustomContentId id of the frame for full-screen video
     * @param videoPosterDrawableId drawable shown before a video plays
     * @param videoLoadingProgressLayoutId layout shown while a video loads
     */
    public HTML5WebView(Context context, View root, int mainContentId, int fullscreenCustomContentId,
            int videoPosterDrawableId, int videoLoadingProgressLayoutId) {
        super(context);
        contentView = (FrameLayout) root.findViewById(mainContentId);
        contentView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * @return the frame holding the web view
     */
    public FrameLayout a() {
        return contentView;
    }
}
