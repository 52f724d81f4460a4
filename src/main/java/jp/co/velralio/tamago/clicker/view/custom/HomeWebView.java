/*
 * A WebView whose touch events go first to a listener set by setOnURLTouchListener; when that
 * listener returns true the event stops there, otherwise normal WebView handling runs.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public final class HomeWebView extends WebView {

    private View.OnTouchListener touchListener = null;

    public HomeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HomeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeWebView(Context context) {
        super(context);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // With no listener set, every event goes straight to the WebView.
        if(touchListener!=null) {
            if(touchListener.onTouch(this, ev)) {
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    public final void setOnURLTouchListener(View.OnTouchListener onTouchListener) {
        this.touchListener = onTouchListener;
    }
    
}
