/*
 * Checks MainActivity's readings, setting dialogs and menu under Robolectric. MainActivity and
 * MainService share static fields such as speedUnit, maxSpeed and the speed limits. A test sets
 * those fields or the stored preferences before launch() and then reads both the views and the
 * same fields back. editSetting opens a setting's input dialog and types into it, and the caller
 * picks which dialog button to press.
 */
package com.gallenex.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

public class MainActivityTest extends AppTest {

	@Test
	public void openShowsReadingsAndSavedSettings() {
		// The target top speed is stored in the speedometer's own preference file, while the
		// odometer start sits in the default preferences; launch must read from both.
		app.getSharedPreferences("com.gallenex.speedometerspeedometer_pref", 0).edit()
				.putFloat("com.gallenex.speedometertarget_top_speed_key", 120).commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("com.gallenex.androidbusodometer_beginning", "12.50").commit();
		MainActivity activity = launch().get();
		assertFalse(ManualLicensingActivity.licensed);
		assertEquals("Demo Version", activity.getActionBar().getSubtitle());
		assertEquals("0.00", activity.speedView.getText().toString());
		assertEquals("12.50", activity.odometerView.getText().toString());
		// 75 is the first speed limit when nothing is stored.
		assertEquals("75.00", activity.speedMaxView1.getText().toString());
		assertEquals("120.00", activity.targetTopSpeedView.getText().toString());
		assertEquals("Not Set", activity.targetAltitudeView.getText().toString());
		assertEquals("Start GPS", activity.gpsButton.getText().toString());
		// Only the number of requested permissions is checked, not which ones.
		assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
	}

	@Test
	public void startGpsWithGpsOffAsksForIt() {
		ShadowLocationManager gps = Shadow.extract(app.getSystemService(LocationManager.class));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity activity = launch().get();
		activity.gpsButton.performClick();
		idle(500);
		// With the provider off, no tracking service may be started; the user gets the "GPS
		// Required!" dialog instead.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("GPS Required!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void speedUnitShowsEverythingAgainInIt() {
		MainService.maxSpeed = 100;
		MainActivity activity = launch().get();
		activity.commonUnitView.performClick();
		// Item 1 of the unit list is Mile/Hour. The choice is stored and every reading is
		// converted: 100 km/h becomes 62.14 and the 75 limit becomes 46.60, each times 0.621371.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle(0);
		assertEquals("Mile/Hour", MainService.speedUnit);
		assertEquals("Mile/Hour", app.getSharedPreferences("com.gallenex.speedometerspeedometer_pref", 0)
				.getString("com.gallenex.speedometercurrent_set_unit_key", ""));
		assertEquals("62.14", activity.maxSpeedView.getText().toString());
		assertEquals("Mile/Hour", activity.maxSpeedUnitView.getText().toString());
		assertEquals("Miles", activity.odometerUnitView.getText().toString());
		assertEquals("46.60", activity.speedMaxView1.getText().toString());
	}

	AlertDialog editSetting(MainActivity activity, android.view.View view, String text) {
		view.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		return dialog;
	}

	@Test
	public void alertSettingsAreEnteredInTheShownUnit() {
		MainService.speedUnit = "Knots";
		MainActivity activity = launch().get();
		// The value is entered in the shown unit, but the stored field is different: 10 typed
		// while Knots is shown becomes 18.52, which is 10 × 1.852.
		editSetting(activity, activity.targetTripView, "10").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(18.52F, MainService.targetTripDistance, 0.001);
		assertEquals("10.00", activity.targetTripView.getText().toString());
		editSetting(activity, activity.targetAltitudeView, "-20").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// Altitude takes a negative value unchanged, as the unit change does not apply to it.
		assertEquals(-20F, MainService.targetAltitude, 0);
		// The neutral button clears the limit: the field and the stored preference both become 0,
		// and the view shows "Not Set". The default of 1 in the read makes a missing key fail.
		editSetting(activity, activity.speedMaxView2, "").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(0);
		assertEquals(0F, MainService.speedMax2, 0);
		assertEquals("Not Set", activity.speedMaxView2.getText().toString());
		assertEquals(0F, app.getSharedPreferences("com.gallenex.speedometerspeedometer_pref", 0)
				.getFloat("com.gallenex.speedometerspeed_max_2_key", 1), 0);
	}

	@Test
	public void textThatIsNoNumberChangesNothing() {
		MainActivity activity = launch().get();
		editSetting(activity, activity.speedMaxView1, "fast").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// Text that cannot be parsed leaves the default of 75 and shows a toast instead.
		assertEquals(75F, MainService.speedMax1, 0);
		assertEquals("Please enter a number. Nothing was changed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuOpensScreensAndAsksForGpsFirst() {
		MainActivity activity = launch().get();
		int[] items = { R.id.action_settings, R.id.action_audio_settings, R.id.action_licensing,
				R.id.action_route_point_audio };
		Class<?>[] screens = { MainPreferencesActivity.class, ActivityAudioSettings.class,
				LicenseActivity.class, RouteViewActivity.class };
		// The items and the expected screens are parallel arrays, so the order of each must match.
		for (int i = 0; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
		// The GPS data item opens no screen until tracking has started; it only shows a toast.
		shadowOf(activity).clickMenuItem(R.id.action_gps_data);
		idle(0);
		assertEquals("Please start the GPS first.", ShadowToast.getTextOfLatestToast());
	}
}
