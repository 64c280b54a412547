/*
 * Shows a title, an editable text field and two buttons, with all four labels and the starting
 * text read from the launching Intent's extras "titleText", "editText", "okButton" and
 * "cancelButton". The layout and views are found by name at run time through getIdentifier instead
 * of generated resource constants. OK returns the edited text under the same "editText" extra with
 * RESULT_OK. Cancel returns RESULT_CANCELED with an empty Intent. Both buttons finish the
 * activity.
 */
package cz.solnenex.amoscore.edittext;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Aktivita pro zadání a editaci textu.
 */
public class EditTextActivity extends Activity {

	private TextView titleText;
	private EditText editText;
	private Button okButton;
	private Button cancelButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getIdentifier returns 0 when no layout of that name exists in the package, so the logged
		// value shows whether the lookup succeeded.
		String result = "" + getResources().getIdentifier("edit_text", "layout", getPackageName());
		Log.d("EditTextActivity", result);
		setContentView(getResources().getIdentifier("edit_text", "layout", getPackageName()));

		// The order matters: views must be found before labels and listeners are set on them, or
		// those calls run on null fields.
		initViews();
		initStrings();
		initHandlers();
	}

	/**
	 * Inicializace instanci GUI komponent z .xml zdrojů.
	 */
	private void initViews() {
		// reference na XML zdroje aktivity
		Resources res = getResources();
		String packageName = getPackageName();

		okButton = (Button) findViewById(res.getIdentifier("ok_button", "id", packageName));
		cancelButton = (Button) findViewById(res.getIdentifier("cancel_button", "id", packageName));
		titleText = (TextView) findViewById(res.getIdentifier("title_text", "id", packageName));
		editText = (EditText) findViewById(res.getIdentifier("edit_text", "id", packageName));
	}

	/**
	 * Nastavení popisků
	 */
	private void initStrings() {
		Intent intent = getIntent();

		// getStringExtra gives null for any extra the caller did not supply.
		okButton.setText(intent.getStringExtra("okButton"));
		cancelButton.setText(intent.getStringExtra("cancelButton"));
		titleText.setText(intent.getStringExtra("titleText"));
		editText.setText(intent.getStringExtra("editText"));
	}

	/**
	 * Inicializace chování tlačítek atd.
	 */
	private void initHandlers() {
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The result uses the same key as the input extra, so the caller reads the edited
				// text back under the name it used to pass it in.
				intent.putExtra("editText", editText.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
	}
}
