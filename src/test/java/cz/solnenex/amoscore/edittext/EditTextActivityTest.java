/*
 * Drives the text-editing screen end to end. showEditText starts EditTextActivity for a result,
 * with its four arguments as extras. The test then types into the screen, presses a button and
 * feeds the screen's result back to MainActivity, so the result reaches the plugin callback. OK
 * must return the typed text, while Cancel must return the initial text.
 */
package cz.solnenex.amoscore.edittext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.solnenex.amos.renewableenergysources.AppTestCase;
import cz.solnenex.amos.renewableenergysources.R;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class EditTextActivityTest extends AppTestCase {

  /** Opens the screen through showEditText, presses a button in it and hands its result to MainActivity. */
  private JSONObject edit(String newText, int button) throws Exception {
    // The four arguments become, in order, the extras titleText, editText, okButton and
    // cancelButton.
    Callback callback = exec("showEditText", "Title", "initial", "OK", "Cancel");
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("Title", started.getStringExtra("titleText"));
    assertEquals("initial", started.getStringExtra("editText"));
    assertEquals("OK", started.getStringExtra("okButton"));
    assertEquals("Cancel", started.getStringExtra("cancelButton"));

    EditTextActivity screen = Robolectric.buildActivity(EditTextActivity.class, started).setup().get();
    assertEquals("Title", ((TextView) screen.findViewById(R.id.title_text)).getText().toString());
    EditText editText = screen.findViewById(R.id.edit_text);
    assertEquals("initial", editText.getText().toString());
    Button ok = screen.findViewById(R.id.ok_button);
    Button cancel = screen.findViewById(R.id.cancel_button);
    assertEquals("OK", ok.getText().toString());
    assertEquals("Cancel", cancel.getText().toString());

    // The text is changed before either button is pressed, so the cancel test shows that
    // cancelling discards the edit. A button of 0 presses OK, and any other value presses Cancel.
    editText.setText(newText);
    (button == 0 ? ok : cancel).performClick();
    ShadowActivity shadowScreen = shadowOf(screen);
    assertTrue(screen.isFinishing());
    // The screen's result code and intent are delivered to MainActivity by hand. This runs its
    // onActivityResult, and so the listener that the plugin set.
    shadowOf(activity).receiveResult(started, shadowScreen.getResultCode(), shadowScreen.getResultIntent());

    assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
    return new JSONObject(callback.last().getMessage());
  }

  @Test
  public void okGivesTheEditedText() throws Exception {
    JSONObject result = edit("edited", 0);
    assertEquals(0, result.getInt("button"));
    assertEquals("edited", result.getString("text"));
  }

  @Test
  public void cancelGivesTheInitialText() throws Exception {
    JSONObject result = edit("edited", 1);
    assertEquals(1, result.getInt("button"));
    assertEquals("initial", result.getString("text"));
  }
}
