/*
 * Portrait tab that shows HomeWebFragment in zclicker_mainLayout. Fragments that are pushed later
 * replace the container content and go on the back stack. Selecting the tab asks the web fragment
 * to retry a failed load, and reselecting it reloads the home page.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.fragment.HomeWebFragment;
import jp.co.velralio.tamago.clicker.view.host.BaseFragmentActivity;

public final class HomeActivity extends BaseFragmentActivity {

    @Override
    protected final void onInitContent(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(AppUtils.getLayoutId(this, "zclicker_activity_home"));

        // This step is skipped on recreation because the fragment manager restores the fragment,
        // and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            HomeWebFragment fragment = new HomeWebFragment();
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
        // Because the entry is on the back stack, the Back key can pop it and restore the previous
        // container content.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public final void onTabSelected() {
        HomeWebFragment fragment = (HomeWebFragment) getSupportFragmentManager().findFragmentById(AppUtils.getViewId(this, "zclicker_mainLayout"));
        fragment.retryIfFailed();
    }

    @Override
    public final void onTabReselected() {
        HomeWebFragment fragment = (HomeWebFragment) getSupportFragmentManager().findFragmentById(AppUtils.getViewId(this, "zclicker_mainLayout"));
        fragment.reloadHome();
    }

    @Override
    public final boolean canShowRatingDialog() {
        // The rating dialog is allowed unless the invalid-value flag is set.
        return !AppUtils.isInvalidValue(this);
    }
}
