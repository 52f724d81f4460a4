/*
 * Writes one verbose log line per call, tagged with the SDK tag and showing the current depth.
 * Only begin and end change the depth; the other methods just log their event name.
 */
package jp.co.velralio.tamago.clicker.util;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import jp.co.velralio.tamago.clicker.AppConstants;

/**
 * Traces the screens' activity to the verbose log. Calls come from any thread and need not be
 * balanced: an end() without a begin() leaves the depth at zero.
 */
public final class ActivityTracker {

    /** Number of begun and not yet ended operations. */
    private static final AtomicInteger depth = new AtomicInteger();

    private ActivityTracker() {
    }

    private static void log(String event) {
        // Reads the depth after the change, so a concurrent call on another thread may already be
        // counted in it.
        Log.v(AppConstants.TAG, "activity " + event + " (" + depth.get() + ")");
    }

    public static void begin() {
        depth.incrementAndGet();
        log("begin");
    }

    public static void end() {
        // An atomic update that stops at zero: a depth of 0 stays 0, and 3 becomes 2.
        depth.getAndUpdate(d -> d > 0 ? d - 1 : 0);
        log("end");
    }

    public static void checkpoint() {
        log("checkpoint");
    }

    public static void start() {
        log("start");
    }

    public static void stop() {
        log("stop");
    }

    public static void trace() {
        log("trace");
    }

    public static void resume() {
        log("resume");
    }

    public static void markActivity() {
        log("mark");
    }

    public static void onScreenResumed() {
        log("screen resumed");
    }

    public static void removeImmersiveOverlay() {
        log("overlay removed");
    }
}
