/*
 * Checks that MainActivity starts with the AmosCore plugin registered, and that the
 * openPreferences action opens the settings screen.
 */
package cz.solnenex.amos.renewableenergysources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cz.solnenex.amoscore.AmosCore;
import cz.solnenex.amoscore.preferences.SettingsActivity;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

  @Test
  public void startsAndLoadsTheStartPageWithAmosCoreRegistered() {
    WebView webView = (WebView) appView.getView();
    assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
    assertNotNull(plugin);
    assertEquals(AmosCore.class, plugin.getClass());
  }

  @Test
  public void openPreferencesStartsSettingsActivity() throws Exception {
    Callback callback = exec("openPreferences");
    assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());

    // The settings screen must be started for a result, so its outcome can later reach
    // MainActivity's onActivityResult.
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    // The activity is built from the same intent the plugin started, and its preference screen
    // title must read Settings.
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    assertEquals("Settings", settings.getPreferenceScreen().getTitle());
  }
}
