/*
 * Makes each test start like a new app process by setting the app's static singletons and flags
 * back by reflection, then registers the ten content providers with Robolectric. newProcess has to
 * run before the SDK or any provider is used in a test, or cached instances and settings from an
 * earlier test carry over. Field names are plain strings, so a renamed field makes
 * ReflectionHelpers throw at run time. Provider authorities are a fixed prefix plus each class's
 * simple name.
 */
package jp.co.velralio.tamago.clicker.host;

import android.content.ContentProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import jp.co.velralio.tamago.clicker.ClickerApplication;
import jp.co.velralio.tamago.clicker.category.ClickerDatabase;
import jp.co.velralio.tamago.clicker.rvscheck.RvsStatus;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sound.SoundManager;
import jp.co.velralio.tamago.clicker.util.DebugLogger;
import jp.co.velralio.tamago.clicker.util.apprater.AppRater;

import jp.co.velralio.tamago.clicker.model.db.provider.CategoryProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.HistoryProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.HotspotProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.LinkCategoryProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.LinkDisableOptionProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.LinkProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.NearInfoProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.PageCaptureLocationProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.PageDisableOptionProvider;
import jp.co.velralio.tamago.clicker.model.db.provider.PageProvider;

/**
 * The host's part of a process start that Robolectric leaves out: Android creates the declared
 * content providers before the application runs.
 */
public final class Host {

    /**
     * Providers are created in this order, one authority per class.
     */
    private static final Class<?>[] PROVIDERS = { CategoryProvider.class, HistoryProvider.class,
            HotspotProvider.class, LinkCategoryProvider.class, LinkDisableOptionProvider.class,
            LinkProvider.class, NearInfoProvider.class, PageCaptureLocationProvider.class,
            PageDisableOptionProvider.class, PageProvider.class };

    private Host() {
    }

    /**
     * A new process: the SDK's static state is gone (Robolectric keeps classes loaded between
     * tests), and the declared providers are created.
     */
    public static void newProcess() {
        // With initialized false the SDK goes through its initialization again on next use.
        ReflectionHelpers.setStaticField(ClickerSDK.class, "initialized", false);
        ReflectionHelpers.setStaticField(ClickerDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(RvsStatus.class, "instance", null);
        ReflectionHelpers.setStaticField(RvsStatus.class, "enabled", false);
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AppRater.class, "instance", null);
        ReflectionHelpers.setStaticField(DebugLogger.class, "instance", null);
        // The application's run-state flags all go back to false.
        for (String field : new String[] { "ready", "sessionActive", "sessionStarted", "initialized" }) {
            ReflectionHelpers.setStaticField(ClickerApplication.class, field, false);
        }
        // Tenant and server settings are cleared to null so values set by an earlier test are not
        // read.
        for (String field : new String[] { "tenantServer", "tenantName", "tenantKey", "rvsUrl",
                "rvsAccessPoint", "rvsCustomerName", "rvsDbName" }) {
            ReflectionHelpers.setStaticField(ClickerApplication.class, field, null);
        }
        // Reset to true, unlike the other flags, which are reset to false or null.
        ReflectionHelpers.setStaticField(ClickerApplication.class, "gpsPermDialogEnabled", true);
        // Providers are created last, after every static above has been reset.
        createProviders();
    }

    @SuppressWarnings("unchecked")
    private static void createProviders() {
        for (Class<?> provider : PROVIDERS) {
            // The cast is unchecked because PROVIDERS is typed Class<?>; for example
            // CategoryProvider gets the authority
            // jp.co.velralio.tamago.clicker.provider.CategoryProvider.
            Robolectric.setupContentProvider((Class<ContentProvider>) provider,
                    "jp.co.velralio.tamago.clicker.provider." + provider.getSimpleName());
        }
    }
}
