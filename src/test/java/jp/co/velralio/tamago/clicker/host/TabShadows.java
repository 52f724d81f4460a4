/*
 * Lets the real TabActivity, ActivityGroup, TabHost and TabSpec code run under Robolectric, and
 * shadows LocalActivityManager so a tab host's children are actually built. ChildActivityManager
 * keeps one ActivityController per tab id, creates and starts a child the first time its id is
 * asked for and reuses it afterwards, and records the current id. Only the current child is
 * resumed, and only while the parent is resumed: dispatchResume and dispatchPause toggle that
 * state and resume or pause the child to match.
 */
package jp.co.velralio.tamago.clicker.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does and Robolectric doesn't: starting the child activities of a
 * tab host. Pass-through shadows let the real TabActivity, ActivityGroup and TabHost run; the
 * LocalActivityManager shadow builds each tab's activity once, with the tab host as its parent.
 */
public final class TabShadows {

    private TabShadows() {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class ChildActivityManager {

        @RealObject
        private LocalActivityManager realObject;

        /**
         * Insertion-ordered and never emptied, so each tab's activity is built once and reused on
         * every later switch.
         */
        private final Map<String, ActivityController<? extends Activity>> children =
                new LinkedHashMap<String, ActivityController<? extends Activity>>();

        /**
         * Null until the first startActivity, when getCurrentActivity returns null.
         */
        private String currentId;

        /**
         * The single child now resumed, or null; at most one child is resumed at a time.
         */
        private ActivityController<? extends Activity> resumed;

        /**
         * Tracks the parent's lifecycle so a child started before the parent resumes waits for
         * dispatchResume.
         */
        private boolean parentResumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> controller = children.get(id);
            if (controller == null) {
                // The parent activity is read from the real manager's private mParent field.
                Activity parent = ReflectionHelpers.getField(realObject, "mParent");
                controller = Robolectric.buildActivity(activityClass(intent), intent);
                // The parent is set before create so the child already has it during onCreate.
                shadowOf(controller.get()).setParent(parent);
                // The child is only created and started here; resuming is left to resumeCurrent.
                controller.create().start().postCreate(null);
                children.put(id, controller);
            }
            currentId = id;
            // For example, tabs added in the parent's onCreate create and start their child here,
            // and the parent's later resume calls dispatchResume, which resumes that child.
            if (parentResumed) {
                resumeCurrent();
            }
            return controller.get().getWindow();
        }

        /** As Android: a child is resumed with its parent, and the child left is paused. */
        private void resumeCurrent() {
            ActivityController<? extends Activity> controller = children.get(currentId);
            // Nothing happens when the current child is already the resumed one, so it is never
            // resumed twice.
            if (controller != null && controller != resumed) {
                if (resumed != null) {
                    resumed.pause();
                }
                controller.resume();
                resumed = controller;
            }
        }

        @Implementation
        protected void dispatchResume() {
            parentResumed = true;
            resumeCurrent();
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            // The finishing flag is ignored; the child is paused, not destroyed, and keeps its
            // place in children.
            parentResumed = false;
            if (resumed != null) {
                resumed.pause();
                resumed = null;
            }
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> controller = children.get(id);
            return controller == null ? null : controller.get();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return currentId == null ? null : getActivity(currentId);
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> activityClass(Intent intent) {
            try {
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                // A missing class is wrapped as IllegalStateException, since this is called inside
                // a shadowed framework method.
                throw new IllegalStateException(e);
            }
        }
    }
}
