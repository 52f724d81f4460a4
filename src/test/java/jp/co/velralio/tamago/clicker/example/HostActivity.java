/*
 * Starts the SDK as a host app's launch activity would. It initializes the SDK with the
 * application, sets the RVS host and the check URL on loopback, turns on the location permission
 * dialog and then starts it.
 */
package jp.co.velralio.tamago.clicker.example;

import android.app.Activity;
import android.os.Bundle;

import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;

/**
 * Example host application: starts the SDK as a real app would, pointed at the replacement
 * server on loopback (stubs/).
 */
public class HostActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClickerSDK.initializeClicker(getApplication());
        ClickerSDK.setRVS(this, "127.0.0.1:8766", "clicker", "example-key");
        ClickerSDK.setRVSCheckURL(this, "http://127.0.0.1:8765/rvs/ping");
        ClickerSDK.setDisplaysLocationPermissionDialog(this, true);
        ClickerSDK.startClicker(this);
    }
}
