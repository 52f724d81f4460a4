package jp.co.velralio.tamago.clicker.host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.rvs.RvsPageParser;

/**
 * Home/settings area helpers: the device's network switch.
 */
public final class TabsHost {

    private TabsHost() {
    }

    /** Turns the device's network on or off. */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** The RVS answer the stub server gives for stubs/data/pages/NAME, parsed by the SDK. */
    public static Page stubPage(String name) {
        try {
            JSONObject json = new JSONObject(new String(
                    Files.readAllBytes(Paths.get("stubs/data/pages/" + name + ".json")), "UTF-8"));
            json.put("thumbnailImage", Base64.encodeToString(
                    Files.readAllBytes(Paths.get("stubs/data/pages/" + name + ".png")), Base64.NO_WRAP));
            return new RvsPageParser().toPage(json);
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }
}
