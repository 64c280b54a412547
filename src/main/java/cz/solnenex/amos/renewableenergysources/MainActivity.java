/*
 * Hosts the app's Cordova web page and passes on the results of activities started from it.
 * onCreate loads the configured start page. onActivityResult first lets Cordova handle a result,
 * then hands it to the single listener set through setOnActivityResultListener, if there is one.
 */
package cz.solnenex.amos.renewableenergysources;

import android.content.Intent;
import android.os.Bundle;

import cz.solnenex.amoscore.activity.OnActivityResultListener;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

  private OnActivityResultListener onActivityResultListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set by <content src="index.html" /> in config.xml
    loadUrl(launchUrl);
  }

  /**
   * Called by AmosCore to get the results of the activities it starts.
   */
  public void setOnActivityResultListener(OnActivityResultListener listener) {
    // A later call replaces the earlier listener, and null stops the forwarding.
    onActivityResultListener = listener;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    if (onActivityResultListener != null) {
      onActivityResultListener.onActivityResult(requestCode, resultCode, intent);
    }
  }
}
