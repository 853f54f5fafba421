/*
 * Main screen that looks up its views once, mirrors MainService's static settings and readings,
 * and turns taps into changes of those statics followed by a save and a display refresh. The
 * static instance lets other code reach the activity; showToast, checkPendingStart and
 * updateStatusTexts post to the UI thread through it and do nothing once onDestroy has cleared it.
 * onCreate loads the speed and audio settings, creates the listener that tracks the direction
 * detection mode, and asks for location permission on Android 6 and later. Menu items that need
 * the service show a toast instead when none exists.
 */
package com.gallenex.speedometer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The launcher: shows MainService's readings and alert settings, starts and stops tracking, and
 * opens every other screen and dialog.
 */
public class MainActivity extends Activity {

	/**
	 * Set in onCreate and cleared in onDestroy; the static helpers check it for null before
	 * posting through it.
	 */
	public static MainActivity instance = null;
	public static boolean errorPending = false;
	/**
	 * One Toast is reused: a new message replaces the text of the toast already showing instead of
	 * stacking another one.
	 */
	private static Toast toast = null;
	/**
	 * Order matters here. unitClicked uses the index of MainService.speedUnit in this array as the
	 * checked item, and -1 (no match) leaves none checked.
	 */
	static final String[] speedUnits = { "Km/Hour", "Mile/Hour", "Knots" };
	/**
	 * Indexed by the tag of the tapped setting view. Index 6 is the altitude, which storeSetting
	 * keeps without unit conversion.
	 */
	static final String[] settingTitles = { "Speed Max 1", "Speed Max 2",
			"Target Top Speed", "Minimum Average Speed", "Target Trip Distance",
			"Target Odometer Distance", "Target Altitude (Meters)" };

	/**
	 * True between onResume and onPause.
	 */
	public boolean active = false;
	TextView gpsButton, gpsStatusView, speedView, commonUnitView, maxSpeedView,
			maxSpeedUnitView, avgSpeedView, avgSpeedUnitView, altitudeView,
			tripDistanceView, tripDistanceUnitView, odometerView, odometerUnitView,
			clockView, startTimeView, endTimeView, pointStatusView,
			curPointCountView, curDirectionView, satellitesInViewLabel, satellitesInUseLabel;
	ProgressBar pointProgress, engineProgress, satellitesInViewBar, satellitesInUseBar;
	TextView speedMaxView1, speedMaxView2, targetTopSpeedView,
			minAverageSpeedView, targetTripView, targetOdometerView,
			targetAltitudeView;

	public static void showToast(final String message) {
		if (instance == null) {
			return;
		}
		// A Toast must be built and shown on the UI thread, so callers on other threads go through
		// runOnUiThread.
		instance.runOnUiThread(new Runnable() {
			public void run() {
				if (toast != null) {
					toast.setText(message);
				} else {
					toast = Toast.makeText(instance.getApplicationContext(), message,
							Toast.LENGTH_SHORT);
				}
				toast.show();
			}
		});
	}

	/**
	 * A pending error (set when the engine is reset) puts the header back to its stopped state
	 * once, and is then cleared.
	 */
	public static void checkPendingStart() {
		if (!errorPending) {
			return;
		}
		// The flag is cleared even when no activity exists, so the stopped header is shown at most
		// once and not on a later launch.
		errorPending = false;
		if (instance != null) {
			instance.runOnUiThread(new Runnable() {
				public void run() {
					instance.onServiceStopped();
				}
			});
		}
	}

	/** Shows the route point that has just been played. */
	public static void selectRouteItem(Scroller point) {
		updateStatusTexts(point.name, point.details1, point.details2);
	}

	public static void updateStatusTexts(final String name, final String details1,
			final String details2) {
		if (instance == null) {
			return;
		}
		instance.runOnUiThread(new Runnable() {
			public void run() {
				// initViews returns at once after the first lookup, and calling it here keeps
				// pointStatusView non-null whatever order the calls arrive in.
				instance.initViews();
				instance.pointStatusView.setText(name + "\n" + details1 + "\n" + details2);
			}
		});
	}

	/** The lookups run once; MainService and the handlers below use these views. */
	void initViews() {
		// gpsButton doubles as the done flag: once it is set, every later call returns
		// immediately. A new activity starts with null fields, so its views are looked up afresh.
		if (gpsButton != null) {
			return;
		}
		gpsButton = (TextView) findViewById(R.id.headerLabel1);
		gpsStatusView = (TextView) findViewById(R.id.headerLabel2);
		speedView = (TextView) findViewById(R.id.menuLabel2);
		commonUnitView = (TextView) findViewById(R.id.commonUnitView);
		maxSpeedView = (TextView) findViewById(R.id.menuLabel3);
		maxSpeedUnitView = (TextView) findViewById(R.id.menuLabel11);
		avgSpeedView = (TextView) findViewById(R.id.avgSpeedView);
		avgSpeedUnitView = (TextView) findViewById(R.id.avgSpeedUnitView);
		altitudeView = (TextView) findViewById(R.id.altitudeView);
		tripDistanceView = (TextView) findViewById(R.id.engineStartView);
		tripDistanceUnitView = (TextView) findViewById(R.id.engineLabelD);
		odometerView = (TextView) findViewById(R.id.beginningOfTimeView);
		odometerUnitView = (TextView) findViewById(R.id.engineLabelE);
		clockView = (TextView) findViewById(R.id.clockView);
		startTimeView = (TextView) findViewById(R.id.altitudeLabel);
		endTimeView = (TextView) findViewById(R.id.endTimeView);
		pointStatusView = (TextView) findViewById(R.id.statusLabel5);
		curPointCountView = (TextView) findViewById(R.id.curPointCountView);
		curDirectionView = (TextView) findViewById(R.id.curDirectionView);
		satellitesInViewLabel = (TextView) findViewById(R.id.listLabel1);
		satellitesInUseLabel = (TextView) findViewById(R.id.listLabel2);
		pointProgress = (ProgressBar) findViewById(R.id.loadingBar2);
		engineProgress = (ProgressBar) findViewById(R.id.engineProgress);
		satellitesInViewBar = (ProgressBar) findViewById(R.id.loadingBar4);
		satellitesInUseBar = (ProgressBar) findViewById(R.id.loadingBar5);
		speedMaxView1 = (TextView) findViewById(R.id.speedMaxView1);
		speedMaxView2 = (TextView) findViewById(R.id.speedMaxView2);
		targetTopSpeedView = (TextView) findViewById(R.id.targetTopSpeedView);
		minAverageSpeedView = (TextView) findViewById(R.id.minAverageSpeedView);
		targetTripView = (TextView) findViewById(R.id.targetTripView);
		targetOdometerView = (TextView) findViewById(R.id.targetOdometerView);
		targetAltitudeView = (TextView) findViewById(R.id.targetAltitudeView);
	}

	void onServiceStopped() {
		initViews();
		gpsButton.setText("Start GPS");
		gpsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
		gpsStatusView.setText("GPS Stopped");
		gpsStatusView.setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * Starts MainService half a second later, when none runs and GPS is on. With GPS off, a user's
	 * start (askForGps) is shown the GPS-required dialog; a start after an unlock just does nothing.
	 * May be called from any thread.
	 */
	void startServiceWithDelay(final boolean askForGps) {
		// Hops to the UI thread first, so the delayed callback is scheduled from there whatever
		// thread the caller is on.
		runOnUiThread(new Runnable() {
			public void run() {
				UiUtils.runDelayed(500, new UiUtils.Callback() {
					public void execute() {
						// This is checked when the delay ends, not when the start was asked for,
						// so a service that came up during the half second makes this a no-op.
						if (MainService.instance != null) {
							return;
						}
						LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							startService(new Intent(MainActivity.this, MainService.class));
						} else if (askForGps) {
							MainService.showGpsRequiredDialog(MainActivity.this);
						}
					}
				});
			}
		});
	}

	public void headerLabel1Clicked(View view) {
		// The button toggles: a running and active service is stopped; otherwise (no service, or
		// one that is not active) a start is tried.
		if (MainService.instance != null && MainService.instance.active) {
			MainService.instance.stopTracking();
		} else {
			startServiceWithDelay(true);
		}
	}

	public void unitClicked(View view) {
		int current = java.util.Arrays.asList(speedUnits).indexOf(MainService.speedUnit);
		new AlertDialog.Builder(this).setTitle("Speed Unit")
				.setSingleChoiceItems(speedUnits, current, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainService.speedUnit = speedUnits[which];
						// Stored values are not rewritten here; only the unit used to show and
						// enter them changes.
						MainService.saveSpeedSettings(MainActivity.this);
						MainService.refreshSpeedDisplays();
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Asks for the setting whose index is the view's tag, in the shown unit. Speeds and distances
	 * are stored in km/h and km, the altitude in meters as typed.
	 */
	public void settingClicked(View view) {
		// The tag must be a decimal string from 0 to 6; anything else throws here or at
		// settingTitles[index].
		final int index = Integer.parseInt((String) view.getTag());
		final EditText input = new EditText(this);
		// Signed and decimal input is allowed, so negative altitudes and fractional speeds can be
		// typed.
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		new AlertDialog.Builder(this).setTitle(settingTitles[index]).setView(input)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// An empty field also fails Float.parseFloat, so pressing Save with no
							// text changes nothing and shows the toast.
							storeSetting(index, Float.parseFloat(input.getText().toString()));
						} catch (NumberFormatException nfe) {
							showToast("Please enter a number. Nothing was changed.");
						}
					}
				}).setNeutralButton("Not Set", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The altitude (index 6) gets -10916 and every other setting gets 0; both
						// go through storeSetting like a typed value.
						storeSetting(index, index == 6 ? -10916 : 0);
					}
				}).setNegativeButton("Cancel", null).show();
	}

	void storeSetting(int index, float value) {
		// Converted once for all cases. Cases 4 and 5 use the converted value for distances, while
		// the default case ignores it and keeps the raw value.
		float kmh = MainService.convertToKmh(value);
		switch (index) {
		case 0:
			MainService.speedMax1 = kmh;
			break;
		case 1:
			MainService.speedMax2 = kmh;
			break;
		case 2:
			MainService.targetTopSpeed = kmh;
			break;
		case 3:
			MainService.minimumAverageSpeed = kmh;
			break;
		case 4:
			MainService.targetTripDistance = kmh;
			break;
		case 5:
			MainService.targetOdometerDistance = kmh;
			break;
		// Any index other than 0 to 5 lands here and is taken as the altitude.
		default:
			MainService.targetAltitude = value;
			break;
		}
		// Saves first, then redraws the settings rows from the statics just set.
		MainService.saveSpeedSettings(this);
		MainService.updateSettingsDisplay();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;
		initViews();

		// Refreshes ManualLicensingActivity.licensed before the subtitle and the ad check read it.
		ManualLicensingActivity.isLicensed(this);
		try {
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
			getActionBar().setSubtitle(ManualLicensingActivity.licensed ? "Genuine Version" : "Demo Version");
		} catch (Exception ex) {
		}
		// Demo starts show and load the banner; a licensed start leaves the AdView as the layout
		// defines it.
		if (!ManualLicensingActivity.licensed) {
			AdView adView = (AdView) findViewById(R.id.adview);
			adView.setVisibility(View.VISIBLE);
			adView.loadAd(new AdRequest.Builder().build());
		}

		MainService.loadSpeedSettings(this);
		MainService.loadAudioSettings(this);
		MainService.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The listener is only created and stored in MainService.preferenceListener here; this
		// method does not register it.
		MainService.preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// Only the direction detection key is handled; every other changed key is ignored.
				if (!MainPreferencesActivity.directionDetectionModeKey.equals(key)) {
					return;
				}
				// Read as MainService.loadPreferences reads it: empty or not a number is -1.
				try {
					String mode = prefs.getString(key, "-1");
					// For example, "2" gives 2, "" gives -1, and "abc" throws into the catch and
					// also gives -1.
					MainService.directionDetectionMode = mode.equals("") ? -1 : Integer.valueOf(mode);
				} catch (NumberFormatException nfe) {
					MainService.directionDetectionMode = -1;
				}
			}
		};

		// Runtime permissions exist from Android 6. Only fine location is checked, but the request
		// also asks for coarse location, phone state and audio recording.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.RECORD_AUDIO }, 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		// Redraws everything from MainService's statics, so changes made while another screen was
		// in front show on return.
		MainService.updateDisplays(this);
		MainService.refreshSpeedDisplays();
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the instance makes the static UI helpers no-ops until the next onCreate.
		instance = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			startActivity(new Intent(this, MainPreferencesActivity.class));
		} else if (id == R.id.action_audio_settings) {
			startActivity(new Intent(this, ActivityAudioSettings.class));
		} else if (id == R.id.action_licensing) {
			startActivity(new Intent(this, LicenseActivity.class));
		} else if (id == R.id.action_route_point_audio) {
			startActivity(new Intent(this, RouteViewActivity.class));
		} else if (MainService.instance == null) {
			showToast("Please start the GPS first.");
		} else if (id == R.id.action_gps_diagnostics) {
			MainService.instance.showGpsDiagnosDialog();
		} else if (id == R.id.action_gps_data) {
			MainService.instance.showGpsDataDialog();
		} else if (id == R.id.action_engine_fields) {
			MainService.instance.showEngineFieldsDialog();
		} else if (id == R.id.action_engine_methods) {
			MainService.instance.showEngineMethodsDialog();
		} else {
			// Reached only when a service exists and the id matched none of the items.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
