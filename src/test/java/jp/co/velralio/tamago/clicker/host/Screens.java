/*
 * Static helpers that stand in for the system and the device in tests. They run the main looper
 * until a condition holds, take the activities the SDK asked to start and create them through
 * Robolectric, start the example host app through to the main tabs, register a browser, and load
 * stub pages and save or open them. waitUntil is the shared loop: nextStarted polls through it,
 * and startToTabs chains nextStarted and open, so each started screen is opened before the one it
 * starts can be taken.
 */
package jp.co.velralio.tamago.clicker.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import jp.co.velralio.tamago.clicker.category.PageHelper;
import jp.co.velralio.tamago.clicker.example.HostActivity;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.rvs.RvsPageParser;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;

/**
 * Starts the activities the SDK asks for, as Android would, and waits for background work; the
 * example host app started up to the main tabs; a browser on the device; stub pages saved as a
 * capture saves them and opened.
 */
public final class Screens {

    private Screens() {
    }

    /** Runs the main thread's pending work until the condition holds, or fails after 10 s. */
    public static void waitUntil(java.util.function.BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, so background threads get real time to
        // finish.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any looper run, so a condition that is already true
        // returns without running anything.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives worker threads time to post their results between looper
                // runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity the SDK starts and returns its intent. */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        // The lambda stores the intent in a one-element array because it cannot assign a local;
        // getNextStartedActivity consumes each intent, so every call moves on to the next one.
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The intent must name an explicit component, or getComponent() is null and this
            // throws.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, postCreate, resume and visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The example host app starts Clicker; returns the main tabs after the splash. */
    public static MainTabsActivity startToTabs() {
        // The host activity starts the first screen, which in turn starts the tabs, so two opens
        // of nextStarted() are needed, in this order.
        Robolectric.buildActivity(HostActivity.class).setup();
        open(nextStarted());
        return open(nextStarted());
    }

    /** Touches the tab button of the tag (the tab bar switches on touch-down); returns its activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tapTab(TabActivity tabs, String tag) {
        View button = tabs.getTabWidget().findViewWithTag(tag);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Runs nothing, because the condition is already true; the caller runs the looper if the
        // switch posted work.
        waitUntil(() -> true);
        // Returns null when no child was started under the tag; the caller's type is trusted by an
        // unchecked cast.
        return (T) tabs.getLocalActivityManager().getActivity(tag);
    }

    /** A browser on the device (a phone would have one): an activity that views http URLs. */
    public static void installBrowser() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        // The IfNotPresent call lets this run more than once without adding the activity twice.
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the http scheme is registered, so https view intents do not resolve to this
        // browser.
        filter.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, filter);
    }

    /**
     * The RVS answer the stub server gives for stubs/data/pages/NAME: the page's JSON with its
     * NAME.png added as the thumbnail.
     */
    public static JSONObject stubPage(String name) {
        try {
            JSONObject json = new JSONObject(new String(
                    Files.readAllBytes(Paths.get("stubs/data/pages/" + name + ".json")), "UTF-8"));
            json.put("thumbnailImage", Base64.encodeToString(
                    Files.readAllBytes(Paths.get("stubs/data/pages/" + name + ".png")), Base64.NO_WRAP));
            return json;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stub page as the SDK's parser makes it, not saved. */
    public static Page parsedStubPage(String name) {
        return new RvsPageParser().toPage(stubPage(name));
    }

    /**
     * Saves a page as the capture path does after a search (parser, then PageHelper.savePage
     * with its history).
     */
    public static Page capture(JSONObject json) {
        Page page = new RvsPageParser().toPage(json);
        if (!PageHelper.savePage(RuntimeEnvironment.getApplication(), page)) {
            // savePage reports failure with false, and the failure's reason is read from
            // getLastMessage.
            throw new AssertionError(PageHelper.getLastMessage());
        }
        // The 5 ms gap keeps two captures made back to back from sharing one millisecond
        // timestamp.
        try {
            // History is ordered by capture time in milliseconds.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return page;
    }

    /**
     * Opens the saved page in PageDisplayActivity as CameraCaptureFragment does, and waits for
     * its zoom to show the first hotspot's links.
     */
    public static PageDisplayActivity openPage(Page page) {
        PageDisplayActivity display = open(new Intent(RuntimeEnvironment.getApplication(),
                PageDisplayActivity.class).putExtra("dbPageId", page.getId()));
        // The looper clock is moved on 2 seconds so delayed posts run before the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return display;
    }
}
