/*
 * Tests the AmosCore actions that reach the Android system: openFile, playVideo, getScreenSize and
 * the soft keyboard pair. Each test calls an action through exec, then inspects what Robolectric
 * recorded. That is the next started activity's intent, files written under the app's files
 * directory, the input method state, or the JSON result.
 */
package cz.solnenex.amoscore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import cz.solnenex.amos.renewableenergysources.AppTestCase;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInputMethodManager;

public class AmosCoreTest extends AppTestCase {

  @Test
  public void openFileCopiesTheAssetAndStartsAViewer() throws Exception {
    PluginResult result = exec("openFile", "file:///android_asset/www/index.html", "text/html").last();
    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());

    // openFile is expected to copy the asset into the files directory under its own file name,
    // which is index.html here.
    File copy = new File(activity.getFilesDir(), "index.html");
    byte[] asset = activity.getAssets().open("www/index.html").readAllBytes();
    assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
    Intent viewer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    // When no app is registered for the view intent, the viewer gets the plain file URI of the
    // copy.
    assertEquals("file://" + copy.getPath(), viewer.getDataString());
    assertEquals("text/html", viewer.getType());
  }

  @Test
  public void openFileHandsAViewerTheCopyThroughTheFileProvider() throws Exception {
    File copy = new File(activity.getFilesDir(), "index.html");
    // Unlike the test above, a viewer app is registered for the file-URI intent. With such an app
    // present, the plugin is expected to hand over a content URI instead.
    ResolveInfo viewerApp = new ResolveInfo();
    viewerApp.activityInfo = new ActivityInfo();
    viewerApp.activityInfo.packageName = "org.example.viewer";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + copy.getPath()), "text/html"), viewerApp);

    exec("openFile", "file:///android_asset/www/index.html", "text/html");
    Intent viewer = shadowOf(activity).getNextStartedActivity();
    assertEquals("cz.solnenex.amos.renewableenergysources.provider", viewer.getData().getAuthority());
    // Reading through the content resolver checks that the provider URI really leads to the copied
    // file's bytes.
    assertArrayEquals(Files.readAllBytes(copy.toPath()),
        activity.getContentResolver().openInputStream(viewer.getData()).readAllBytes());
    assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertTrue((viewer.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
  }

  @Test
  public void playVideoStartsAViewerThroughTheFileProvider() throws Exception {
    // The video file is never created; only the URI the viewer receives is checked.
    File video = new File(activity.getFilesDir(), "film.mp4");
    PluginResult result = exec("playVideo", "file://" + video.getPath()).last();
    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());

    Intent viewer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    assertEquals("content", viewer.getData().getScheme());
    assertEquals("cz.solnenex.amos.renewableenergysources.provider", viewer.getData().getAuthority());
    // The provider URI path is expected to end with the file's absolute path.
    assertTrue(viewer.getData().getPath().endsWith(video.getPath()));
    assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void playVideoWithAnEmptyUrlGivesError2() throws Exception {
    // The error code comes back as the result message, in string form.
    PluginResult result = exec("playVideo", "").last();
    assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    assertEquals("2", result.getMessage());
  }

  /**
   * The qualifiers give 720 by 1280 pixels at xhdpi, which is 320 dpi. The diagonal is sqrt(720² +
   * 1280²) ≈ 1468.6 pixels, and 1468.6 / 320 ≈ 4.589 inches. The exact 4.59 therefore needs the
   * plugin to round to two decimals.
   */
  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void getScreenSizeGivesTheDisplayFigures() throws Exception {
    PluginResult result = exec("getScreenSize").last();
    JSONObject size = new JSONObject(result.getMessage());
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    // Width and height are compared with the activity's own display metrics, not with fixed
    // numbers.
    assertEquals(metrics.widthPixels, size.getInt("width"));
    assertEquals(metrics.heightPixels, size.getInt("height"));
    assertEquals(320.0, size.getDouble("dpi"), 0);
    assertEquals(4.59, size.getDouble("diameter"), 0);
  }

  @Test
  public void theSoftKeyboardIsShownThenHidden() throws Exception {
    ShadowInputMethodManager keyboard = shadowOf(
        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
    // Each call must both return OK and change the visibility that the shadow input method manager
    // reports.
    assertEquals(PluginResult.Status.OK.ordinal(), exec("showSoftKeyboard").last().getStatus());
    assertTrue(keyboard.isSoftInputVisible());
    assertEquals(PluginResult.Status.OK.ordinal(), exec("hideSoftKeyboard").last().getStatus());
    assertFalse(keyboard.isSoftInputVisible());
  }
}
