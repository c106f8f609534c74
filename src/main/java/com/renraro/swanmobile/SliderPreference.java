/*
 * Lets the user pick a volume on a dialog slider whose range comes from the device's music stream,
 * and stores the chosen step as an int when the dialog is confirmed.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.media.AudioManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * The notification volume setting: a slider from 0 to the music stream's maximum, stored as an int.
 */
public class SliderPreference extends DialogPreference {

	private SeekBar slider;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		slider = new SeekBar(getContext());
		slider.setMax(max);
		// With nothing stored yet, the slider starts at the maximum volume.
		slider.setProgress(getPersistedInt(max));
		return slider;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancelling or dismissing the dialog leaves the stored value untouched.
		if (positiveResult) {
			persistInt(slider.getProgress());
			// notifyChanged makes the preference screen redraw this entry with the new value.
			notifyChanged();
		}
	}
}
