/*
 * Exposes native Android features to a Cordova web app: `execute` routes each action name to a
 * private handler, which reads positional arguments from `CordovaArgs` and answers through the
 * `CallbackContext`. Most handlers reply at once. `showEditText` instead keeps the callback open
 * and answers later from an activity-result listener. `downloadAndInstallExpansion` hands an
 * `Expansion` task to the Cordova thread pool after a storage choice. The only shared state is the
 * `expansion` field, which lets `onDestroy` ask a running download to cancel. Errors go back to
 * JavaScript as small integer codes, such as 1 for a failed step or 2 for an empty video URL.
 */
package cz.solnenex.amoscore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import cz.solnenex.amoscore.activity.OnActivityResultListener;
import cz.solnenex.amoscore.decoder.Decoder;
import cz.solnenex.amoscore.edittext.EditTextActivity;
import cz.solnenex.amoscore.expansion.Expansion;
import cz.solnenex.amoscore.expansion.ExpansionChoice;
import cz.solnenex.amoscore.preferences.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class AmosCore extends CordovaPlugin {

  /**
   * Request code passed to `startActivityForResult` and matched in the `showEditText` listener, so
   * only results for this code produce a reply.
   */
  public static final int EDIT_TEXT_ACTIVITY = 100;
  public static final int SETTINGS_ACTIVITY = 200;

  /**
   * Set only by `downloadAndInstallExpansion` and replaced on each call, so `onDestroy` can cancel
   * just the most recent download.
   */
  private Expansion expansion;

  /**
   * Returns true for every known action, even when the handler reported an error through the
   * callback; only an unknown action name returns false.
   */
  public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    if (action.equals("showEditText")) {
      this.showEditText(args, callbackContext);
      return true;
    }
    if (action.equals("decodeAppCode")) {
      this.decodeAppCode(args, callbackContext);
      return true;
    }
    if (action.equals("showSoftKeyboard")) {
      this.showSoftKeyboard(args, callbackContext);
      return true;
    }
    if (action.equals("hideSoftKeyboard")) {
      this.hideSoftKeyboard(args, callbackContext);
      return true;
    }

    if (action.equals("isExpansionAvailable")) {
      this.isExpansionAvailable(args, callbackContext);
      return true;
    }
    if (action.equals("downloadAndInstallExpansion")) {
      this.downloadAndInstallExpansion(args, callbackContext);
      return true;
    }
    if (action.equals("openPreferences")) {
      this.openPreferences(args, callbackContext);
      return true;
    }
    if (action.equals("openFile")) {
      // `openFile` can throw `IOException` while copying an asset; it is caught here and only
      // logged.
      try {
        this.openFile(args, callbackContext);
      } catch (IOException e) {
        e.printStackTrace();
      }
      return true;
    }
    if (action.equals("playVideo")) {
      this.playVideo(args, callbackContext);
      return true;
    }
    if (action.equals("getScreenSize")) {
      this.getScreenSize(args, callbackContext);
      return true;
    }
    return false;  // Returning false results in a "MethodNotFound" error.
  }

  /**
   * Called when the activity will be destroyed.
   */
  @Override
  public void onDestroy() {
    Log.d("AmosCore", "AmosCore.onDestroy()");
    // Setting the cancel flag before dropping the reference lets a download still running on the
    // thread pool see the request.
    if (expansion != null) {
      Log.d("AmosCore", "expansion.setCancelRequest(true) and removing expansion");
      expansion.setCancelRequest(true);
      expansion = null;
    }
  }

  /**
   * A `NO_RESULT` result with keep-callback set tells Cordova to leave the JavaScript callback
   * open, so a later `success` or `error` can still reach it.
   */
  private void sendKeepCallbackResult(CallbackContext callbackContext) {
    PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
    result.setKeepCallback(true);
    callbackContext.sendPluginResult(result);
  }

  private void showEditText(CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
    // Must be sent first, because the real answer only arrives after `EditTextActivity` finishes.
    sendKeepCallbackResult(callbackContext);

    final String titleText = args.getString(0);
    final String text = args.getString(1);
    final String okButton = args.getString(2);
    final String cancelButton = args.getString(3);

    try {
      OnActivityResultListener onActivityResultListener = new OnActivityResultListener() {
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
          // A result code of `RESULT_OK` gives button 0 with the edited text; any other code, such
          // as back-press cancel, gives button 1 with the original text.
          switch (requestCode) {
            case EDIT_TEXT_ACTIVITY:
              if (resultCode == Activity.RESULT_OK) {        // Return editText.
                String value = intent.getStringExtra("editText");
                try {
                  JSONObject jsonObj = new JSONObject();
                  jsonObj.put("button", 0);
                  jsonObj.put("text", value);
                  callbackContext.success(jsonObj);
                } catch (JSONException e) {
                  callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                }
              } else {                                      // Return initial text again.
                try {
                  JSONObject jsonObj = new JSONObject();
                  jsonObj.put("button", 1);
                  jsonObj.put("text", text);
                  callbackContext.success(jsonObj);
                } catch (JSONException e) {
                  callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                }
              }
              break;
          }
        }
      };

      // The listener is set by reflection, so the host activity must declare a public
      // `setOnActivityResultListener`; without it the call throws, error 1 is sent, and the edit
      // screen is still started below.
      Method m = cordova.getActivity().getClass().getMethod("setOnActivityResultListener",
        new Class[]{OnActivityResultListener.class});
      m.invoke(cordova.getActivity(), new Object[]{onActivityResultListener});

    } catch (Exception e) {
      callbackContext.error(1);
    }

    Intent intent = new Intent(cordova.getActivity(), EditTextActivity.class);
    intent.putExtra("okButton", okButton);
    intent.putExtra("cancelButton", cancelButton);
    intent.putExtra("titleText", titleText);
    intent.putExtra("editText", text);

    this.cordova.getActivity().startActivityForResult(intent, EDIT_TEXT_ACTIVITY);
  }

  /**
   * Any `IllegalArgumentException` from `Decoder.decode` becomes error code 1.
   */
  private void decodeAppCode(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    try {
      callbackContext.success(Decoder.decode(args.getString(0)));
    } catch (IllegalArgumentException e) {
      callbackContext.error(1);
    }
  }

  private void openPreferences(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    Log.d("AmosCore", "AmosCore.openPreferences()");
    Intent intent = new Intent(this.cordova.getActivity(), SettingsActivity.class);
    this.cordova.getActivity().startActivityForResult(intent, SETTINGS_ACTIVITY);
    // Success is reported as soon as the settings screen is launched, not when it closes.
    callbackContext.success();
  }

  private void showSoftKeyboard(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    InputMethodManager inputMethodManager = (InputMethodManager)this.cordova.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    View view;
    try {
      // If the web view object has a `getView` method, the `View` it returns is used; otherwise
      // the web view itself is cast to `View`.
      Method m = webView.getClass().getMethod("getView");
      view = (View) m.invoke(webView);
    } catch (Exception e) {
      view = (View) webView;
    }
    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

    callbackContext.success();
  }

  private void hideSoftKeyboard(CordovaArgs args, CallbackContext callbackContext)  throws JSONException {
    InputMethodManager inputMethodManager = (InputMethodManager)this.cordova.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
    View view;
    try {
      Method m = webView.getClass().getMethod("getView");
      view = (View) m.invoke(webView);
    } catch (Exception e) {
      view = (View) webView;
    }
    // Hiding needs the window token of the web view rather than the view itself; flag 0 requests
    // no special hide behaviour.
    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

    callbackContext.success();
  }

  private void isExpansionAvailable(CordovaArgs args, CallbackContext callbackContext)  throws JSONException {
    Activity thisActivity = this.cordova.getActivity();

    String expVersion = args.getString(0);
    String expSize = args.getString(1);
    String expUrl = args.getString(2);

    // This local `Expansion` shadows the field and is never stored, so `onDestroy` does not cancel
    // it.
    Expansion expansion = new Expansion(thisActivity, callbackContext);
    int availability = expansion.isExpansionAvailable(expVersion, expSize, expUrl);
    // Any nonzero availability code is passed straight back as the error code; 0 means available,
    // and the reply is then the storage path.
    if (availability != 0) {
      callbackContext.error(availability);
    } else {
      callbackContext.success(expansion.getBaseExternalStoragePath(false));
    }
  }

  private void downloadAndInstallExpansion(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    // Error code 1 means no connected active network, and in that case no `Expansion` is created.
    if (! inetConnectionAvailable()) {
      callbackContext.error(1);
      return;
    }

    Activity thisActivity = this.cordova.getActivity();

    String expVersion = args.getString(0);
    String expSize = args.getString(1);
    String expUrl = args.getString(2);
    String expFilename = args.getString(3);

    expansion = new Expansion(expVersion, expSize, expUrl, expFilename, thisActivity, callbackContext);
    expansion.choiceStorage(new ExpansionChoice() {
      @Override
      public void onChoice()
      {
        // Runs only after the storage choice is made; the download itself then runs off the UI
        // thread on Cordova's pool.
        cordova.getThreadPool().execute(expansion);
      }
    });
  }

  private boolean inetConnectionAvailable() {
    ConnectivityManager conMgr = (ConnectivityManager) cordova.getActivity().getSystemService (Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = conMgr.getActiveNetworkInfo ();
    // `getActiveNetworkInfo` returns null when there is no default network, so both checks are
    // needed.
    return (networkInfo != null && networkInfo.isConnected ());
  }

  private void openFile(CordovaArgs args, CallbackContext callbackContext) throws JSONException, IOException {
    Log.d("AmosCore", "AmosCore.openFile()");
    String urlString = args.getString(0);
    String mimeType = args.getString(1);

    Uri uri = Uri.parse(urlString);
    String fileName = "";

    // Assets cannot be opened by other apps; copy them to internal storage first.
    if (urlString.contains("file:///android_asset/")){
      String assetPath = urlString.replace("file:///android_asset/","");
      fileName = assetPath.substring(assetPath.lastIndexOf("/") +1, assetPath.length());
      File file = new File(cordova.getActivity()
        .getFilesDir() + "/" + fileName);
      // An existing copy is reused, so a file already in internal storage under that name is not
      // overwritten.
      if (!file.exists()) {
        this.copy(assetPath, fileName);
      }
      uri = Uri.parse("file://" + cordova.getActivity().getFilesDir()+ "/" + fileName);
    }

    Intent intent = new Intent(Intent.ACTION_VIEW);
    // A MIME type found from the URL's extension takes precedence over the one passed by the
    // caller; the caller's value is kept only when no mapping exists.
    String type = getMimeType(urlString);
    if (type != null) {
      mimeType = type;
    }
    Log.d("AmosCore", "mimeType " + mimeType);

    Context context = cordova.getActivity().getApplicationContext();

    intent.setDataAndType(uri, mimeType);
    // `setFlags` replaces any earlier flags, so it must come before the `addFlags` calls.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    final PackageManager pm = context.getPackageManager();
    final java.util.List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    // Each package that can handle the intent gets read and write access. On the first pass a
    // `file` URI is turned into a content URI from this app's `.provider` `FileProvider`. Later
    // passes see a `content` scheme and keep it. If no activity resolves, the intent keeps its
    // original URI.
    for (ResolveInfo resolveInfo : resInfos) {
      String packageName = resolveInfo.activityInfo.packageName;
      context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      try {
        if ("file".equals(uri.getScheme())) {
          uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(uri.getPath()));
        }
        intent.setDataAndType(uri, mimeType);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    cordova.getActivity().startActivity(intent);
    callbackContext.success();
  }

  /**
   * Copies in 1024-byte chunks until `read` returns 0 or -1, writing to a private file in the
   * app's internal files directory.
   */
  private void copy(String assetName, String fileName) throws IOException {
    InputStream input = cordova.getActivity().getAssets().open(assetName);
    FileOutputStream output = cordova.getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);

    int size;
    byte[] buffer = new byte[1024];
    while ((size = input.read(buffer)) > 0) {
      output.write(buffer, 0, size);
    }
    input.close();
    output.close();
  }

  public static String getMimeType(String url)
  {
    String type = null;
    // If no extension is found or it has no known mapping, `type` stays null.
    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    if (extension != null) {
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      type = mime.getMimeTypeFromExtension(extension);
    }
    return type;
  }

  private void playVideo(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    String urlString = args.getString(0);
    // Error code 2 marks an empty URL; error code 1 further down means no installed app can play
    // the video.
    if (urlString == null || urlString.length() <= 0) {
      callbackContext.error(2);
    }
    else {
      try {
        Uri video = Uri.parse(urlString);
        String mimeType = getMimeType(urlString);

        Activity activity = cordova.getActivity();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          Context context = this.cordova.getContext();
          String filePath = video.getPath().substring(1);
          File privateFile = new File(filePath);
          // From Android N on, the intent carries a content URI from this app's `.provider`
          // `FileProvider` with read permission, instead of the raw URI.
          Uri videoUri = FileProvider.getUriForFile(
            context,
            context.getApplicationContext()
              .getPackageName() + ".provider", privateFile);
          Log.d("AmosCore", "videoUri: " + videoUri);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          intent.setDataAndType(videoUri, mimeType);
        }
        else {
          // `setDataAndTypeAndNormalize` requires API 16 or higher; it lowercases the scheme and
          // MIME type before setting them.
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setDataAndTypeAndNormalize(video, mimeType);
          } else {
            intent.setDataAndType(video, mimeType);
          }
        }
        activity.startActivity(intent);
        callbackContext.success();
      } catch (ActivityNotFoundException ex){
        ex.printStackTrace();
        callbackContext.error(1);
      }
    }
  }

  private void getScreenSize(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
    DisplayMetrics metrics = new DisplayMetrics();
    cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;
    double dpi = metrics.densityDpi;
    // Pixels divided by dots per inch give inches. For example, 1080×1920 at 480 dpi gives 2.25
    // and 4.0 inches.
    double wi = (double) width / (double) metrics.densityDpi;
    double hi = (double) height / (double) metrics.densityDpi;
    double x = Math.pow(wi, 2);
    double y = Math.pow(hi, 2);
    // Diagonal by Pythagoras, rounded to two decimals. With 2.25 and 4.0, sqrt(21.0625) ≈ 4.589,
    // which times 100 rounds to 459, so the result is 4.59.
    double screenInches = Math.round(Math.sqrt(x + y) * 100.0) / 100.0;

    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("width", width);
      jsonObj.put("height", height);
      jsonObj.put("diameter", screenInches);
      jsonObj.put("dpi", dpi);
    } catch (JSONException e) {
    }
    // The object is sent even if a `put` failed, so the reply may lack some keys.
    callbackContext.success(jsonObj);
  }
}
