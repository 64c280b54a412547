/*
 * Tests the expansion download, checking availability with isExpansionAvailable and fetching,
 * unpacking and recording a zip with downloadAndInstallExpansion. Before each test a small zip is
 * built and served from a local HTTP server. Each request waits on the release latch until the
 * test counts it down, which lets a test pause a download halfway. Storage directories are mounted
 * with free space through Robolectric shadows, and awaitFinal polls for the plugin's final result.
 */
package cz.solnenex.amoscore.expansion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import cz.solnenex.amos.renewableenergysources.AppTestCase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class ExpansionTest extends AppTestCase {

  private static final byte[] TEXT = "Slunce, vítr, voda".getBytes(StandardCharsets.UTF_8);

  private byte[] zip;
  private String size;
  private String url;
  private HttpServer server;
  /**
   * Counted down at most once per test. Until then every request waits up to 10 seconds before
   * sending the rest of the body; afterwards requests no longer wait.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Volatile because the server's handler thread reads these flags, which the test thread sets.
   */
  private volatile boolean holdHalf;
  private volatile boolean chunked;

  @Before
  public void serveExpansion() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      // The zip holds a directory entry followed by one file entry inside it.
      out.putNextEntry(new ZipEntry("www/"));
      out.putNextEntry(new ZipEntry("www/text.txt"));
      out.write(TEXT);
    }
    zip = bytes.toByteArray();
    size = String.valueOf(zip.length);

    // Port 0 lets the system pick a free port, which is read back to build the URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/files/expansion.zip", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        // A length of 0 makes the JDK server send the body chunked, with no Content-Length. The
        // handler always answers 200 with the whole file, whatever the request asked for.
        exchange.sendResponseHeaders(200, chunked ? 0 : zip.length);
        OutputStream body = exchange.getResponseBody();
        // With holdHalf, the first half is sent and flushed before the wait, so the client sees
        // half the bytes while the rest is held back. Otherwise nothing is sent before the wait.
        int half = holdHalf ? zip.length / 2 : 0;
        body.write(zip, 0, half);
        body.flush();
        try {
          release.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
        body.write(zip, half, zip.length - half);
        body.close();
      }
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/expansion.zip";
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /** Mounts a storage of the device, with free space. */
  private static File mount(File dir) {
    ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
    // Registers 1000 blocks as total, free and available for the directory, so the plugin finds
    // free space there.
    ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
    return dir;
  }

  private File storage() {
    return mount(activity.getExternalFilesDir(null));
  }

  /** A device with a second storage: Robolectric's ShadowContextImpl has only one. */
  @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
  public static class ShadowTwoStorages extends ShadowContextImpl {
    /**
     * Static, and set by the test before the plugin runs, because Robolectric creates the shadow
     * instance itself.
     */
    static File second;

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
      return new File[] {getExternalFilesDir(type), second};
    }
  }

  private PluginResult awaitFinal(Callback callback) throws InterruptedException {
    // Polls every 50 ms for about 10 seconds until the last result no longer keeps the callback,
    // which marks the final one. After the timeout it returns whatever came last.
    for (int i = 0; i < 200 && (callback.results.isEmpty() || callback.last().getKeepCallback()); i++) {
      Thread.sleep(50);
    }
    return callback.last();
  }

  private void assertUnpacked(File files, PluginResult result) throws Exception {
    String path = new File(files, "expansion").getPath() + File.separator;
    JSONObject progress = new JSONObject(result.getMessage());
    assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    assertTrue(progress.getBoolean("finished"));
    assertEquals(path, progress.getString("path"));
    assertArrayEquals(TEXT, Files.readAllBytes(new File(path, "www/text.txt").toPath()));
    // The version file holds the version and the size joined by a comma, for example 2.4 followed
    // by the zip length.
    assertEquals("2.4," + size, new String(Files.readAllBytes(new File(files, "expansion.version").toPath())));
  }

  private PluginResult available(String version, String size) throws Exception {
    return exec("isExpansionAvailable", version, size, url).last();
  }

  @Test
  public void downloadsUnpacksAndThenTheExpansionIsAvailable() throws Exception {
    File files = storage();
    // The latch is released only after this check, so every request from here on is served without
    // waiting.
    assertEquals("2", available("2.4", size).getMessage());
    release.countDown();

    Callback callback = exec("downloadAndInstallExpansion", "2.4", size, url, "expansion.zip");
    PluginResult result = awaitFinal(callback);
    JSONObject first = new JSONObject(callback.results.get(0).getMessage());
    // The first progress report has state 0 and already carries the total length.
    assertEquals(0, first.getInt("state"));
    assertEquals(zip.length, first.getLong("bytesTotal"));
    assertUnpacked(files, result);

    PluginResult ok = available("2.4", size);
    assertEquals(PluginResult.Status.OK.ordinal(), ok.getStatus());
    assertEquals(new JSONObject(result.getMessage()).getString("path"), ok.getStrMessage());
    // Once the expansion is installed, a different version gives 3 and a different size gives 4.
    assertEquals("3", available("2.5", size).getMessage());
    assertEquals("4", available("2.4", "1").getMessage());
  }

  @Test
  public void aServerThatIgnoresTheRangeOrSendsNoLengthStillGivesTheWholeExpansion() throws Exception {
    File files = storage();
    release.countDown();
    // Half of the zip already lies on disk under the download's file name, yet the server sends
    // the whole file from the start.
    Files.write(new File(files, "expansion.zip").toPath(), Arrays.copyOf(zip, zip.length / 2));
    assertUnpacked(files, awaitFinal(exec("downloadAndInstallExpansion", "2.4", size, url, "expansion.zip")));

    chunked = true;
    Callback callback = exec("downloadAndInstallExpansion", "2.4", size, url, "expansion.zip");
    assertUnpacked(files, awaitFinal(callback));
    // In chunked mode the server sends no length, yet the first report still carries the full zip
    // length.
    assertEquals(zip.length, new JSONObject(callback.results.get(0).getMessage()).getLong("bytesTotal"));
  }

  @Test
  public void unreadableStorageGivesError5() throws Exception {
    File dir = storage();
    ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_UNMOUNTED);
    assertEquals("5", available("2.4", size).getMessage());
  }

  @Test
  @Config(shadows = ShadowTwoStorages.class)
  public void withTwoStoragesThePickedOneGetsTheExpansion() throws Exception {
    storage();
    // The second storage is another mounted directory, which the shadow returns as the second
    // entry of getExternalFilesDirs.
    File picked = mount(ShadowEnvironment.addExternalDir("sdcard1"));
    ShadowTwoStorages.second = picked;
    release.countDown();

    Callback callback = exec("downloadAndInstallExpansion", "2.4", size, url, "expansion.zip");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    CharSequence[] items = shadowOf(dialog).getItems();
    assertEquals("Internal storage", items[0].toString());
    assertEquals("Memory card", items[1].toString());
    // With two storages the plugin first asks through a dialog. Picking item 1 sends the download
    // to the memory card.
    shadowOf(dialog).clickOnItem(1);

    assertUnpacked(picked, awaitFinal(callback));
  }

  @Test
  public void noConnectionGivesError1() throws Exception {
    storage();
    ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    // With no active network the error comes at once, so last() is read without waiting.
    PluginResult result = exec("downloadAndInstallExpansion", "2.4", size, url, "expansion.zip").last();
    assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    assertEquals("1", result.getMessage());
  }

  @Test
  public void onDestroyStopsTheDownload() throws Exception {
    File files = storage();
    holdHalf = true;
    // Counting the finished tasks of Cordova's thread pool shows when the download task has ended.
    ThreadPoolExecutor pool = (ThreadPoolExecutor) plugin.cordova.getThreadPool();
    long completed = pool.getCompletedTaskCount();

    Callback callback = exec("downloadAndInstallExpansion", "2.4", size, url, "expansion.zip");
    for (int i = 0; i < 200 && callback.results.isEmpty(); i++) {
      Thread.sleep(50);
    }
    // The first report arrives while the server holds back the second half, so exactly half the
    // bytes are counted.
    assertEquals(zip.length / 2, new JSONObject(callback.last().getMessage()).getLong("bytesDownloaded"));
    // The activity is destroyed while the transfer waits, and only then may the server send the
    // rest.
    controller.destroy();
    release.countDown();
    for (int i = 0; i < 200 && pool.getCompletedTaskCount() == completed; i++) {
      Thread.sleep(50);
    }

    // The download task must end with no final result sent and nothing unpacked.
    assertEquals(completed + 1, pool.getCompletedTaskCount());
    assertTrue(callback.last().getKeepCallback());
    assertFalse(new File(files, "expansion").exists());
  }
}
