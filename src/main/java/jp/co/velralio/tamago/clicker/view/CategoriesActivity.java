/*
 * Portrait tab that shows a last clicks strip above a categories list, each in its own container.
 * Both fragments are added only on a fresh start, because after recreation the fragment manager
 * restores them. showFragment removes the strip and replaces the categories slot with the given
 * fragment in one back stack entry. Reselecting the tab pops every entry, which brings back the
 * first pair.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.view.fragment.CategoriesFragment;
import jp.co.velralio.tamago.clicker.view.fragment.LastClicksFragment;
import jp.co.velralio.tamago.clicker.view.host.BaseFragmentActivity;

public final class CategoriesActivity extends BaseFragmentActivity {

    @Override
    protected final void onInitContent(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(AppUtils.getLayoutId(this, "zclicker_activity_categories"));

        if (savedInstanceState == null) {
            LastClicksFragment lastClicksFragment = new LastClicksFragment();
            // screenWidth comes from the base activity, so the strip is sized to the full screen
            // width.
            lastClicksFragment.setWidth(screenWidth);

            CategoriesFragment categoriesFragment = new CategoriesFragment();

            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction transaction = fm.beginTransaction();

            transaction.add(AppUtils.getViewId(this, "zclicker_lastClickLayout"), lastClicksFragment);
            transaction.add(AppUtils.getViewId(this, "zclicker_categoriesLayout"), categoriesFragment);

            transaction.commit();
        }
    }

    @Override
    public final void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        // The strip is removed only if it is still there, since an earlier pushed fragment may
        // already have taken it off. Because the removal shares the back stack entry, popping that
        // entry puts the strip back.
        if (fm.findFragmentById(AppUtils.getViewId(this, "zclicker_lastClickLayout")) != null) {
            transaction.remove(fm.findFragmentById(AppUtils.getViewId(this, "zclicker_lastClickLayout")));
        }
        transaction.replace(AppUtils.getViewId(this, "zclicker_categoriesLayout"), fragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    @Override
    public final void onTabReselected() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, which undoes all
        // showFragment calls at once.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
