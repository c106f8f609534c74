/*
 * Boots the main activity and the service it asks to start under Robolectric, then prints what the
 * main screen shows. The printout covers each button's text, whether it is enabled and whether it
 * is shown, the contact text, the active notification texts, the permissions requested and the
 * latest toast. It asserts nothing and only reports.
 */
package com.renraro.swanmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts SwanMobile under Robolectric (its host here) and prints what its main screen shows:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		// setup() takes the activity through create, start and resume.
		SwanMobile main = Robolectric.buildActivity(SwanMobile.class).setup().get();
		// The activity's startup queues a service start; taking that intent lets the service be
		// built from it and given its first command.
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(Start_SwanMobile_Service.class, service).create().startCommand(0, 1);
		// Idling the main looper lets work posted by the activity and the service finish before
		// the screen is read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("SwanMobile main screen");
		for (int id : new int[] { R.id.alarmdetails, R.id.alarmgroups, R.id.contact_person, R.id.alarmbutton,
				R.id.new_button, R.id.about_button, R.id.continue_button, R.id.exit_button }) {
			Button button = main.findViewById(id);
			// isShown is false when the view or any of its ancestors is not visible, and such a
			// button is printed as hidden.
			System.out.println("  button \"" + button.getText() + "\" " + (button.isEnabled() ? "enabled" : "disabled")
					+ (button.isShown() ? "" : " (hidden)"));
		}
		System.out.println("  contact text: \"" + ((TextView) main.findViewById(R.id.contact_person_text)).getText() + "\"");
		for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
			System.out.println("  notification: " + n.getNotification().extras.getCharSequence("android.text"));
		}
		System.out.println("  permission asked: " + String.join(", ", shadowOf(main).getLastRequestedPermission().requestedPermissions));
		System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
	}
}
