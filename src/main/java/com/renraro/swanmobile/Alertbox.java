/*
 * Builds the prompt in code from the "alertMessage" bundle. Each button sets its result and
 * finishes the activity. A Handler callback posted in onCreate finishes it after the show time.
 * onDestroy removes that callback, so it cannot fire once the activity is gone.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A prompt ("alertMessage" bundle): icon, text and accept/reject buttons unless hidden; it closes
 * itself after Alert_ShowTime seconds. Accept ends with RESULT_OK, reject and time-out with
 * RESULT_CANCELED.
 */
public class Alertbox extends Activity {

	/**
	 * Created on the main thread, so the timeout runnable runs there too.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The bundle must be present; without it b is null and onCreate throws at the first read.
		final Bundle b = getIntent().getBundleExtra("alertMessage");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		ImageView icon = new ImageView(this);
		icon.setImageResource(b.getInt("Alert_Icon"));
		layout.addView(icon);

		TextView text = new TextView(this);
		text.setText(b.getString("Alert_Text"));
		layout.addView(text);

		// The buttons show when the key is absent.
		if (!b.getBoolean("Alert_HideButtons", false)) {
			layout.addView(button(b.getString("Alert_Accept_Button_Text"), b.getBoolean("Alert_Accept_Vibrate"), RESULT_OK));
			layout.addView(button(b.getString("Alert_Reject_Button_Text"), b.getBoolean("Alert_Reject_Vibrate"), RESULT_CANCELED));
		}
		setContentView(layout);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, b.getInt("Alert_ShowTime") * 1000L);
	}

	private Button button(String label, final boolean vibrate, final int result) {
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A 40 ms buzz confirms the tap.
				if (vibrate) {
					((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
				}
				setResult(result);
				finish();
			}
		});
		return button;
	}

	@Override
	public void onDestroy() {
		// Removes the pending timeout runnable; null matches all callbacks and messages on this
		// handler.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
