package jp.co.velralio.tamago.clicker.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteFullException;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.ClickerApplication;
import jp.co.velralio.tamago.clicker.category.ClickerDatabase;
import jp.co.velralio.tamago.clicker.category.UpgradeListener;
import jp.co.velralio.tamago.clicker.util.AppUtils;

/**
 * The task that runs the data upgrade to the latest schema version. It receives
 * a reference the activity that hosts it, and proceeds when ready.
 */
public final class DbMigrationTask extends AsyncTask<Object, Object, Object>
        implements UpgradeListener {

    WeakReference<Context> contextRef;
    WeakReference<Activity> activityRef;
    final SplashActivity activity;

    /*
     * False until the migration is successful, and set to true for the
     * post-execution step.
     */
    boolean migrationSucceeded = false;
    /**
     * Meaningful only when migrationSucceeded is false. AsyncTask makes fields written in
     * doInBackground visible in onPostExecute.
     */
    boolean storageFull = false;

    public DbMigrationTask(final SplashActivity activity, final Context context,
                           final Activity hostActivity) {
        this.activity = activity;
        this.contextRef = new WeakReference<Context>(context);
        this.activityRef = new WeakReference<Activity>(hostActivity);
    }

    @Override
    protected void onPostExecute(final Object result) {
        // Always null, since migrate returns null.
        super.onPostExecute((Void) result);
        if (!isCancelled() && null != contextRef.get()) {
            final SplashActivity activity = (SplashActivity) activityRef.get();
            if (migrationSucceeded) {
                // The migration completed: store the current schema version
                // and move on.
                SharedPreferences.Editor edit = contextRef.get().
                        getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
                                Context.MODE_PRIVATE).edit();
                edit.putInt("pref_key_db",
                        ClickerDatabase.getSchemaVersion());
                // commit writes synchronously, so the new version is stored before proceed runs.
                edit.commit();
                activity.proceed();
            } else {
                activity.onMigrationResult(storageFull);
            }
        }
        // Runs on every completed task, whichever branch was taken.
        ClickerDatabase.getInstance().clearListener();
    }

    @Override
    protected Object doInBackground(final Object... args) {
        return migrate();
    }

    private Void migrate() {
        try {
            // A database already current counts as success with no upgrade and no migration
            // fragment.
            if (!AppUtils.isDatabaseCurrent(contextRef.get())) {
                // This is where the upgrade/migration takes place.
                ClickerApplication.ensureDatabase(contextRef.get(), this);
            }
            migrationSucceeded = true;
        } catch (Exception e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            migrationSucceeded = false;
            // Only a full database maps to the storage message; any other failure shows the
            // unrecoverable dialog.
            storageFull = e instanceof SQLiteFullException ? true
                    : false;
        }
        return null;
    }

    @Override
    public void onBeforeUpgrade() {
        // showMigrationFragment also clears settings, so they survive when no upgrade starts.
        if (!isCancelled() && null != contextRef.get()) {
            // This runs on the task's worker thread; the fragment is shown on the UI thread.
            final SplashActivity splash = (SplashActivity) activityRef.get();
            splash.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    splash.showMigrationFragment();
                }
            });
        }
    }
}
