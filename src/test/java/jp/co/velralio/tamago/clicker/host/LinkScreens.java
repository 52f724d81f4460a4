/*
 * Touch helpers find a view by its exact visible text and send a down and an up event, both
 * stamped with the current uptime, to the link bar next to a title or to a bookmark row.
 * openBookmarks selects the bookmarks tab directly and clicks a category's grid cell.
 * BrowsingWebView makes each load add a history entry and fire the client callbacks. useProxy and
 * clearProxy set JVM-wide http proxy properties, and closedPort and HeldPdfServer supply a port
 * with no listener and a loopback server that holds its PDF body partway until release().
 */
package jp.co.velralio.tamago.clicker.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

/**
 * The user's and the device's part for opening links: a page's link bars and the collection's
 * bookmark rows tapped; the JVM's proxy pointed at the replacement server for goo.gl.
 */
public final class LinkScreens {

    private LinkScreens() {
    }

    /** The view showing exactly this text, or null. */
    public static View findText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the query, ignoring case, so the loop
        // below narrows the results to an exact, shown match.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Each found view is assumed to be a TextView; the first exact match that is shown is
            // returned.
            if (view.isShown() && text.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        return null;
    }

    /** A finger down and up on the link bar with this title. */
    public static void tapLink(Activity page, String title) {
        // The bar is looked up in the title view's parent, so the title and the bar must share a
        // parent; an unknown title gives a NullPointerException here.
        View bar = ((ViewGroup) findText(page.getWindow().getDecorView(), title).getParent())
                .findViewById(AppUtils.getViewId(page, "zclicker_buttonControl"));
        // No looper run follows, so the caller runs whatever the touch posted.
        touch(bar, MotionEvent.ACTION_DOWN);
        touch(bar, MotionEvent.ACTION_UP);
    }

    /**
     * The collection tab of the main tabs (needs the TabShadows) with this category's bookmark
     * list open; returns the tab's activity.
     */
    public static Activity openBookmarks(String category) {
        TabActivity tabs = Screens.open(new Intent(RuntimeEnvironment.getApplication(),
                MainTabsActivity.class));
        // The tab is selected through the TabHost by tag rather than by touching its button as
        // Collection.openTab does.
        tabs.getTabHost().setCurrentTabByTag("bookmarks");
        shadowOf(Looper.getMainLooper()).idle();
        Activity collection = tabs.getLocalActivityManager().getCurrentActivity();
        GridView grid = (GridView) collection.findViewById(
                AppUtils.getViewId(collection, "zclicker_categoriesGridView"));
        // The clickable cell is the text view's grandparent, and the position passed is the cell's
        // index among the grid's child views.
        View cell = (View) findText(grid, category).getParent().getParent();
        grid.performItemClick(cell, grid.indexOfChild(cell), 0);
        shadowOf(Looper.getMainLooper()).idle();
        return collection;
    }

    /** A finger down and up on the bookmark row with this title. */
    public static void tapBookmark(Activity list, String title) {
        // The row is the title view's direct parent.
        View row = (View) findText(list.getWindow().getDecorView(), title).getParent();
        touch(row, MotionEvent.ACTION_DOWN);
        touch(row, MotionEvent.ACTION_UP);
    }

    private static void touch(View view, int action) {
        // Down and up each take the current uptime, so the pair arrives as a quick tap at local
        // point (5, 5).
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatch has returned.
        event.recycle();
    }

    /**
     * The device's web view: each URL it is asked to load becomes a history entry and reports
     * page started/finished to its client (Robolectric's keeps neither).
     */
    @Implements(WebView.class)
    public static class BrowsingWebView extends ShadowWebView {

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // History entry first, then the started/finished callbacks, then the shadow's own
            // record of the loaded URL.
            pushEntryToHistory(url);
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    /** Sends the JVM's plain-http requests (goo.gl) through a proxy on loopback. */
    public static void useProxy(int port) {
        // These properties apply to plain http only and to the whole JVM until clearProxy removes
        // them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** A loopback port nothing listens on. */
    public static int closedPort() {
        // Port 0 lets the OS pick a free port, and the socket closes when the try block ends,
        // leaving nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The replacement server's /files/sample.pdf on a slow line: the first 100 bytes go out at
     * once, the rest only after release().
     */
    public static final class HeldPdfServer {

        private final HttpServer server;
        /**
         * A cached pool gives each exchange its own thread, so a held response does not stop other
         * requests from being served.
         */
        private final ExecutorService threads = Executors.newCachedThreadPool();
        /**
         * One countDown lets every held response continue.
         */
        private final CountDownLatch released = new CountDownLatch(1);

        public HeldPdfServer(int port) throws IOException {
            // The path is relative to the working directory, and the file must be at least 100
            // bytes, or the first write fails.
            final byte[] pdf = Files.readAllBytes(Paths.get("stubs/data/files/sample.pdf"));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/files/sample.pdf", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "application/pdf");
                // The full length is declared up front, so a client sees a response that is
                // incomplete until the rest is sent.
                exchange.sendResponseHeaders(200, pdf.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(pdf, 0, 100);
                    body.flush();
                    // The wait lasts at most 10 seconds; when it times out, the return value is
                    // ignored and the remaining bytes are written anyway.
                    released.await(10, TimeUnit.SECONDS);
                    body.write(pdf, 100, pdf.length - 100);
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and the rest of the body is not written.
                    Thread.currentThread().interrupt();
                }
            });
            server.setExecutor(threads);
            server.start();
        }

        public void release() {
            released.countDown();
        }

        public void stop() {
            // Releasing first lets any held response finish writing before the server stops with
            // no grace period.
            release();
            server.stop(0);
            // shutdownNow also interrupts handler threads that are still running.
            threads.shutdownNow();
        }
    }
}
