/*
 * startApp runs before every test and gives each test a freshly set-up activity, its web view and
 * its AmosCore plugin instance. exec then runs plugin actions and returns a Callback that records
 * every result the plugin sends, including results sent later from other threads.
 */
package cz.solnenex.amos.renewableenergysources;

import static org.junit.Assert.assertTrue;

import cz.solnenex.amoscore.AmosCore;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity in Robolectric and calls the AmosCore plugin it registered, as cordova.exec reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected CordovaWebView appView;
  protected AmosCore plugin;

  @Before
  public void startApp() throws Exception {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // The web view is read by reflection from CordovaActivity's own declared field.
    Field field = CordovaActivity.class.getDeclaredField("appView");
    field.setAccessible(true);
    appView = (CordovaWebView) field.get(activity);
    plugin = (AmosCore) appView.getPluginManager().getPlugin("AmosCore");
  }

  /** Runs an action with the web page's arguments; the returned callback records the answers. */
  protected Callback exec(String action, Object... args) throws JSONException {
    Callback callback = new Callback(appView);
    // The arguments are turned into a JSON array string, the form that the string overload of
    // execute takes. The assertion fails the test when the plugin does not recognise the action.
    assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)).toString(), callback));
    return callback;
  }

  /** The results the web page's callbacks get. */
  public static class Callback extends CallbackContext {
    /**
     * Copy-on-write, because plugin worker threads may add results while the test thread polls the
     * list.
     */
    public final List<PluginResult> results = new CopyOnWriteArrayList<>();

    Callback(CordovaWebView webView) {
      super("AmosCore0", webView);
    }

    @Override
    public void sendPluginResult(PluginResult result) {
      results.add(result);
    }

    public PluginResult last() {
      // Throws IndexOutOfBoundsException when no result has arrived yet.
      return results.get(results.size() - 1);
    }
  }
}
