/*
 * Portrait tab that shows SettingsFragment in zclicker_mainLayout, added only on a fresh start
 * because the fragment manager restores it after recreation. showFragment replaces the container
 * content and records the change on the back stack. Reselecting the tab pops every entry, which
 * returns to the settings root.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;
import jp.co.velralio.tamago.clicker.view.host.BaseFragmentActivity;

public final class SettingsActivity extends BaseFragmentActivity {

    @Override
    protected final void onInitContent(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(AppUtils.getLayoutId(this, "zclicker_activity_settings"));

        if (savedInstanceState == null) {
            SettingsFragment fragment = new SettingsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(AppUtils.getViewId(this, "zclicker_mainLayout"), fragment);
            transaction.commit();
        }
    }

    @Override
    public final void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(AppUtils.getViewId(this, "zclicker_mainLayout"), fragment);
        ft.addToBackStack(null);
        // The back stack entry lets the Back key restore the previous settings screen.
        ft.commit();
    }

    @Override
    public final void onTabReselected() {
        // A null name with INCLUSIVE pops all entries, and when the stack is empty nothing
        // changes.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
