package com.renraro.swanmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Asks for a PIN: OK ends with RESULT_OK and the typed "PIN"; back, when the caller allows it
 * ("BackPressed" bundle, "Allow"), ends with a result that has no PIN.
 */
public class PIN extends Activity {

	private EditText pinField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pinField = new EditText(this);
		// Number keyboard with the digits masked.
		pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

		Button ok = new Button(this);
		ok.setText(R.string.pin_ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent result = new Intent();
				// The PIN can be an empty string when OK is pressed with nothing typed.
				result.putExtra("PIN", pinField.getText().toString());
				setResult(RESULT_OK, result);
				finish();
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(pinField);
		layout.addView(ok);
		setContentView(layout);
	}

	/**
	 * super is not called, so when back is not allowed the PIN screen stays open.
	 */
	@Override
	public void onBackPressed() {
		Bundle backPressed = getIntent().getBundleExtra("BackPressed");
		if ((backPressed != null) && backPressed.getBoolean("Allow", false)) {
			// The result intent carries no "PIN" extra, so the caller reads null.
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	}
}
