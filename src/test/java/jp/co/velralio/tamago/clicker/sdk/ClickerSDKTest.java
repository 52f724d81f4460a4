/*
 * Checks that after initializeClicker a category added through CategoryDao is read back through
 * getCategories.
 */
package jp.co.velralio.tamago.clicker.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.tamago.clicker.category.CategoryDao;
import jp.co.velralio.tamago.clicker.host.Host;
import jp.co.velralio.tamago.clicker.model.Category;

@RunWith(RobolectricTestRunner.class)
public class ClickerSDKTest {

    private Application app;

    @Before
    public void setUp() {
        Host.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initializedSdkStoresCategoriesThroughItsProvider() {
        ClickerSDK.initializeClicker(app);

        CategoryDao.addCategory(app, "Travel");

        List<String> names = new ArrayList<String>();
        for (Category category : CategoryDao.getCategories(app)) {
            names.add(category.getName());
        }
        // A fresh database already holds one category with an empty name, so the names in order
        // print as "[, Travel]".
        assertEquals("[, Travel]", names.toString());
    }
}
