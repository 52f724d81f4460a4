package jp.co.velralio.tamago.clicker.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import jp.co.velralio.tamago.clicker.ClickerApplication;
import jp.co.velralio.tamago.clicker.category.ClickerDatabase;
import jp.co.velralio.tamago.clicker.rvscheck.RvsCheckListener;
import jp.co.velralio.tamago.clicker.rvscheck.RvsCheckTask;
import jp.co.velralio.tamago.clicker.rvscheck.RvsState;
import jp.co.velralio.tamago.clicker.rvscheck.RvsStatus;
import jp.co.velralio.tamago.clicker.util.ActivityTracker;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.custom.MessageReceiver;
import jp.co.velralio.tamago.clicker.view.custom.PausableHandler;
import jp.co.velralio.tamago.clicker.view.fragment.MigrationFragment;
import jp.co.velralio.tamago.clicker.view.fragment.RVSCheckFragment;

/**
 * The boot-up activity for the application.
 * 
 * It runs the data upgrade to the latest schema version, then launches the main
 * screen of the application.
 */
public final class SplashActivity extends FragmentActivity implements
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener, RvsCheckListener, MessageReceiver {

    private MigrationFragment migrationFragment;

    private PausableHandler handler;
    
    private RvsCheckTask rvsCheckTask;

    private DbMigrationTask migrationTask;

    private boolean mainScreenOpened;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Cleared again in onDestroy unless the main screen was opened, which clears it on leaving.
        ClickerApplication.setReady(true);
        // The theme is applied before setContentView so the splash layout is inflated with it.
        setTheme(AppUtils.getStyleId(this, "zclicker_SplashTheme"));
        // Hide the title bar unless running standalone.
        SharedPreferences prefs = getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", MODE_PRIVATE);
        boolean isStandAlone = prefs.getBoolean("pref_is_standalone", true);
        if (!isStandAlone) {
            // requestWindowFeature must run before setContentView below; Android throws once
            // content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(AppUtils.getLayoutId(this, "zclicker_activity_splash"));

        // Paired with ActivityTracker.stop in onDestroy.
        ActivityTracker.start();

        RvsStatus.getInstance();
        RvsStatus.resetStatus(this);

        // Task callbacks post here instead of touching fragments directly. onPause pauses it and
        // onResume flushes it, keeping the fragment commit and finish in onMessage away from a
        // paused activity, where committing after the state is saved throws.
        handler = new PausableHandler(this);

        Intent intent = getIntent();
        
        /*
         * Restore the first-launch flag from a saved instance; without one,
         * a MAIN launch marks the first launch.
         */
        if (bundle != null) {
            // The value saved under "appFirstLaunch" in onSaveInstanceState. With no saved state,
            // an action other than MAIN leaves the flag as stored.
            AppUtils.setFirstLaunch(this, bundle.getBoolean("appFirstLaunch"));
        } else if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MAIN)) {
                // First time App launching.
                AppUtils.setFirstLaunch(this, true);
            }
        }
        
        // Upgrade the database first if needed.
        if (!AppUtils.isDatabaseCurrent(getApplicationContext())) {
            // The application context outlives this activity, so the task's preference write does
            // not depend on it. This activity is passed both as the callback host and as the
            // Activity reference.
            migrationTask = new DbMigrationTask(this, getApplicationContext(), this);
            migrationTask.execute();
        } else {
            // May start the main screen and finish at once, without a check.
            proceed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != handler) {
            handler.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != handler) {
            handler.flushPending();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!mainScreenOpened) {
            ClickerApplication.setReady(false);
        }
        if (null != migrationTask) {
            // A cancelled AsyncTask never reaches onPostExecute, so no callback lands on a
            // destroyed activity.
            migrationTask.cancel(true);
        }
        if (null != rvsCheckTask) {
            rvsCheckTask.cancel(true);
        }

        if (null != handler) {
            // Drops queued messages, including a pending 2, so a finished check cannot open the
            // main screen after destroy.
            handler.removeCallbacksAndMessages(null);    
        }
        
        ActivityTracker.stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back into the first-launch flag in onCreate after recreation.
        outState.putBoolean("appFirstLaunch", AppUtils.isFirstLaunch(this));
    }

    public final void showMigrationFragment() {
        // Runs only when an upgrade actually starts; proceed resets the clicker-disabled flag set here.
        AppUtils.clearSettings(this);
        AppUtils.setClickerDisabled(this, true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        migrationFragment = new MigrationFragment();
        transaction.replace(AppUtils.getViewId(this, "zclicker_fragmentcontainer_splash"), migrationFragment);
        transaction.commit();
    }

    public final void proceed() {
        final boolean clickerDisabled = AppUtils.isClickerDisabled(this);
        SharedPreferences prefs = getSharedPreferences(
                "jp.co.velralio.tamago.clicker_preferences", MODE_PRIVATE);
        boolean isStandAlone = prefs.getBoolean("pref_is_standalone", true);
        AppUtils.setClickerDisabled(this, false);
        // The check runs only when RvsStatus is enabled and at least one holds: not standalone,
        // the first launch, or clicker disabled. For example, standalone with the first-launch flag
        // off and clicker enabled goes straight to the main screen.
        if (RvsStatus.getEnabled()
                && (!isStandAlone || AppUtils.isFirstLaunch(this)
                || clickerDisabled)) {
            rvsCheckTask = new RvsCheckTask(this, this);
            rvsCheckTask.execute();
        } else {
            openMainScreen();
            // Finishing after the start keeps the splash out of the back stack.
            finish();
        }
    }

    public final void onMigrationResult(boolean storageFull) {
        // Without a migration fragment (a new database) only the dialog can be shown.
        if (storageFull && null != migrationFragment) {
            migrationFragment.showInsufficientSpace();
        } else {
            // This activity is both click and cancel listener: the negative button retries,
            // cancelling closes the app.
            AppUtils.showOkDialogWithCancel(this, this, this,
                    getString(AppUtils.getStringId(this,
                            "zclicker_ids_err_msg_migration_failed_unrecoverable")));
        }
    }

    /**
     * Opens the main tabs screen, passing the screen to show if one is stored.
     */
    private void openMainScreen() {
        String caller = null;
        String screen;
        // When clicker is disabled, neither value is read and no "screen" extra is sent.
        if (!AppUtils.isClickerDisabled(this)) { // Then clicker is enabled
            caller = AppUtils.getCaller(this);
            screen = AppUtils.getScreen(this);
        } else {
            screen = null;
        }

        Intent intent = new Intent(this, MainTabsActivity.class);
     // FLAG_ACTIVITY_CLEAR_TOP - If set, and the activity being launched is already
     // running in the current task, then instead of launching a new instance of that
     // activity, all of the other activities on top of it will be closed and this
     // Intent will be delivered to the (now on top) old activity as a new Intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A stored screen wins; otherwise any caller opens the camera.
        if (screen != null && !screen.isEmpty()) {
            intent.putExtra("screen", screen);
        } else if (caller != null && !caller.isEmpty()) {
            // An empty stored screen counts as none, so screen "" with caller "x" opens
            // "camera".
            intent.putExtra("screen", "camera");
        }
        startActivity(intent);
        mainScreenOpened = true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // The database file is removed and the migration rerun from scratch with a fresh
                // task. Other buttons only dismiss.
                ClickerDatabase.deleteDatabaseFile(this);
                migrationTask = new DbMigrationTask(this, getApplicationContext(), this);
                migrationTask.execute();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Finishes without opening the main screen.
        finish();
    }

    @Override
    public void onCheckStarted() {
        // Persist the in-progress state of the check.
        RvsStatus.getInstance();
        RvsStatus.saveStatus(RvsState.IN_PROGRESS, this);
        if (null != handler) {
            // Codes 1 and 2 must match the cases in onMessage.
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onCheckFinished(RvsState result) {
        RvsStatus.getInstance();
        RvsStatus.saveStatus(result, this);
        if (null != handler) {
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onMessage(Message msg) {
        // 1 comes from onCheckStarted and 2 from onCheckFinished, both after the status is saved.
        switch (msg.what) {
            case 1:
                FragmentTransaction rvsTransaction = getSupportFragmentManager()
                        .beginTransaction();
                RVSCheckFragment rvsCheckFragment = new RVSCheckFragment();
                rvsTransaction.replace(
                        AppUtils.getViewId(this,
                                "zclicker_fragmentcontainer_splash"),
                        rvsCheckFragment);
                rvsTransaction.commit();
                break;
            case 2:
                openMainScreen();
                // The check result is already saved before this message is sent.
                finish();
                break;
            default:
                break;
        }
    }
}
