/*
 * Lets a user license the app by hand for one device and then keeps that license checked on later
 * launches. requestLicense picks a device identifier, writes the XOR-masked device details to a
 * request file and hands it to a share chooser. The user later picks a license file through
 * FileChooserActivity, and onActivityResult passes its path to loadLicenseFile, which compares the
 * decoded identifier with the live one. On a match, unlockLicense stores an encoded type/value
 * pair on a worker thread: SharedPreferences from API 16, or a private file below that. isLicensed
 * and isLicensedForOldApi read that pair back to set the shared static licensed flag, which also
 * decides whether ads load.
 */
package com.gallenex.speedometer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import ar.com.daidalos.afiledialog.FileChooserActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ManualLicensingActivity extends Activity {

	/**
	 * Process-wide license state that all static checks share: isLicensed, isLicensedForOldApi and
	 * both unlock paths write it, while onCreate reads it for the subtitle and for whether ads
	 * load; onCreate never recomputes it.
	 */
	public static boolean licensed = false;
	private AdView adView;

	// Object to load Interstitial AD
	private static InterstitialAd interstitialAd = null;
	/**
	 * Set in onCreate and cleared in onDestroy; loadInterstitial loads nothing while it is null.
	 */
	static ManualLicensingActivity activeInstance = null;

	// required static strings
	static String prefsName = "routes_shared_preference";
	static String unlockKey = "bock_unlock";
	/**
	 * Preference keys are never stored as written: each is XORed with 47 before use, so every read
	 * and write must apply the same transform to find the same entry.
	 */
	static String licenseKey1Real = "license_as_string_key_1_real";
	static String licenseKey1Tmp = "license_as_string_key_1_tmp";
	static String licenseKey1Test = "license_as_string_key_1_test";
	static String licenseKey2Test = "license_as_string_key_2_test";
	static String licenseKey2Tmp = "license_as_string_key_2_tmp";
	static String licenseKey2Real = "license_as_string_key_2_real";

	// Required variables
	List<String> deviceInfo = new ArrayList<String>();
	/**
	 * Chosen fresh on each request: the public storage directory, or the app cache directory when
	 * that cannot be created.
	 */
	File requestDir;
	String tmpDirName = "AndroidBus/tmp";
	/**
	 * Overwritten in requestLicense with a timestamp-maker-model name, so this starting value
	 * never names a written file.
	 */
	String requestName = "tmpLicenseRequest";
	String requestExtension = ".alr";
	/**
	 * Must stay equal to the literal 223488 tested in onActivityResult, or the picked license file
	 * is silently ignored.
	 */
	final int requestCode = 223488;
	/**
	 * Written by onActivityResult just before loadLicenseFile reads it; while it is still empty,
	 * opening the file fails and the user sees the failure toast.
	 */
	public static String licenseFilePath = "";
	/**
	 * One toast is reused so a new message replaces the text of the one on screen instead of
	 * stacking another.
	 */
	private static Toast toast = null;

	/**
	 * Builds the license request; control returns early with a toast when no usable identifier
	 * exists or the file cannot be written, so the share chooser opens only after a request file
	 * exists on disk.
	 */
	@SuppressLint("LongLogTag")
	void requestLicense() {
		String deviceID;
		String androidID;
		String macAddress;

		String type;

		// The identifier type is chosen by priority: telephony device ID, then a known
		// Build.SERIAL, then a non-empty ANDROID_ID, then a real Wi-Fi MAC.
		deviceID = ((TelephonyManager) getSystemService("phone")).getDeviceId();
		androidID = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// The placeholder MAC stands for "no MAC"; it is also what the later check rejects as
		// unusable.
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {

			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				macAddress = wi.getMacAddress();
			} else {
				macAddress = "02:00:00:00:00:00";
			}
		} else {
			macAddress = "02:00:00:00:00:00";
		}

		if (deviceID != null) {
			type = "deviceID";
		} else if (Build.SERIAL.equals(android.os.Build.UNKNOWN) == false) {
			type = "serial";
		} else if (!androidID.equals("")) {
			type = "androidID";
		} else if (macAddress.equals("02:00:00:00:00:00") == false) {
			type = "macAddress";
		} else {
			type = "none";
		}

		// With no identifier of any kind, a license could never be matched later, so no request is
		// produced.
		if (type.equals("none")) {
			Toast.makeText(
					this,
					"Manual Licensing is not supported for this device! \n\nPlease try with other licensing methods.",
					Toast.LENGTH_LONG).show();
		} else {

			// Field order is a contract with loadLicenseFile: type sits at index 4, device ID at
			// 5, serial at 6, ANDROID_ID at 7 and MAC at 8. Reordering these lines breaks every
			// license file issued from this request.
			deviceInfo.clear();
			deviceInfo.add(Build.BOARD);
			deviceInfo.add(Build.BOOTLOADER);
			deviceInfo.add(Build.BRAND);
			deviceInfo.add(Build.DEVICE);
			deviceInfo.add(type);
			deviceInfo.add(deviceID);
			deviceInfo.add(Build.SERIAL);
			deviceInfo.add(androidID);
			deviceInfo.add(macAddress);
			deviceInfo.add(Build.HARDWARE);
			deviceInfo.add(Build.MODEL);
			deviceInfo.add(Build.MANUFACTURER);

			// Each field is followed by "<->", including the last, so two fields give "a<->b<->";
			// a null device ID is concatenated as the text "null".
			String container = "";
			for (int i = 0; i < deviceInfo.size(); i++) {
				container += deviceInfo.get(i) + "<->";
			}

			// Four single-byte XOR passes equal one XOR with the XOR of the four keys, so the same
			// keys applied in any order restore the text.
			container = new String(xorBytes(container.getBytes(), (byte) 31));
			container = new String(xorBytes(container.getBytes(), (byte) 45));
			container = new String(xorBytes(container.getBytes(), (byte) 89));
			container = new String(xorBytes(container.getBytes(), (byte) 99));

			// From API 19 the public Documents directory is used; older releases use the external
			// storage root, each with tmpDirName appended.
			if (Build.VERSION.SDK_INT >= 19) {
				requestDir = new File(Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DOCUMENTS)
						.getAbsolutePath() + "/" + tmpDirName);

			} else {

				requestDir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/" + tmpDirName);
			}

			// The second exists() check catches a silent mkdirs failure, such as missing or
			// unmounted storage, and falls back to internal cache.
			if (requestDir.exists() == false) {
				requestDir.mkdirs();

				if (requestDir.exists() == false) {

					requestDir = getCacheDir();
					showToast("Cannot access the SD card!\n\nAndroid Bus strongly recommends to mount an SD card in this device. It may be required for future service purpose.\n\nThank you");
				}
			}

			// Gives each request a unique name, for example "1234-Maker-M1.alr" when the clock
			// reads 1234.
			requestName = System.currentTimeMillis() + "-" + Build.MANUFACTURER
					+ "-" + Build.MODEL + "";
			File tmpRequestFile = new File(requestDir.getAbsolutePath() + "/"
					+ requestName + requestExtension);

			Log.e("ActivityManualLicensing: ",
					"tmpRequestFile: " + tmpRequestFile.getAbsolutePath());
			// Published before the share intent is built, because the content URI below names the
			// file by this same fileName.
			LicenseRequestProvider.directory = requestDir;
			LicenseRequestProvider.fileName = requestName + requestExtension;

			// A failed write aborts the request, so nothing is shared without the file.
			try {
				FileOutputStream fos = new FileOutputStream(tmpRequestFile);
				fos.write(container.getBytes(), 0, container.getBytes().length);
				fos.flush();
				fos.close();

			} catch (Exception ex) {
				Log.e("ActivityManualLicensing: ",
						"Error proceedWithRequest() #122");
				ex.printStackTrace();
				Toast.makeText(this,
						"Error occurred while trying to create Disk File!",
						Toast.LENGTH_LONG).show();
				return;
			}

			// The generic MIME type lets any app that accepts an attachment, including mail
			// clients, appear in the chooser.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("*/*");
			emailIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("content://com.example.androidbus.provider/"
							+ LicenseRequestProvider.fileName));
			emailIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "licensing@example.com" });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					"License Request for Android Bus");
			emailIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"Company Name: xxxxxx\nOwner Name: xxxxxx\nBus Name: xxxxxx\nBus Number: xxxxxx\nMore Details: xxxxxx");

			startActivity(Intent.createChooser(emailIntent,
					"Send License Request"));
		}
	}

	/**
	 * Reacts only to the file chooser started with requestCode; cancellation or any other request
	 * code is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 223488
				&& resultCode == android.app.Activity.RESULT_OK) {

			Bundle bundle = data.getExtras();

			// Check the bundle has some data
			if (bundle != null) {

				// If the selected file is included
				if (bundle.containsKey("output_file_object")) {
					// The file has been selected, so apply it
					File mFile = (File) bundle.get("output_file_object");
					// The static path must be set before the call, because loadLicenseFile takes
					// no path argument.
					licenseFilePath = mFile.getAbsolutePath();
					loadLicenseFile(ManualLicensingActivity.this);
				}
			} else {
				showToast("No License File (*.alp) selected..!");
			}
		}

	}

	/**
	 * Static so it works with any Context. It decodes the license and compares the identifier type
	 * it names against the live device value, unlocking only on an exact match and otherwise
	 * showing a toast.
	 */
	public static void loadLicenseFile(Context context) {

		File licenseFile = new File(licenseFilePath);

		String savedText = null;
		// Any read failure, including a missing file or a stream holding something other than a
		// String, is caught and leaves savedText null.
		try {
			FileInputStream input = new FileInputStream(licenseFile);
			ObjectInputStream myObjectInputStream = new ObjectInputStream(input) {

				// A license file holds a single String, which is read
				// without class resolution; any other class is refused
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					throw new InvalidClassException(desc.getName(),
							"Unexpected class in license file");
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces)
						throws IOException, ClassNotFoundException {
					throw new InvalidClassException(
							"Unexpected proxy class in license file");
				}
			};
			savedText = (String) myObjectInputStream.readObject();
			myObjectInputStream.close();
			myObjectInputStream.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		String licenseId;
		String licenseType;
		String licenseAsString;

		// A null result covers every read failure above, so one toast reports them all.
		if (savedText == null) {

			showToast("Failed while applying License #269");

		} else {

			// Four XOR passes unmask the whole license text before it is split into its "<->"
			// fields.
			licenseId = new String(xorBytes(savedText.getBytes(), (byte) 15));

			licenseId = new String(xorBytes(licenseId.getBytes(), (byte) 29));

			licenseId = new String(xorBytes(licenseId.getBytes(), (byte) 73));

			licenseId = new String(xorBytes(licenseId.getBytes(), (byte) 120));

			// The limit of -1 keeps empty and trailing fields, so indices 4 to 8 keep the same
			// positions that requestLicense wrote them at.
			String[] splittedId = licenseId.split("<->", -1);

			// The type field carries its own XOR mask on top of the outer one; each identifier
			// field below is masked with a different key.
			licenseType = new String(xorBytes(splittedId[4].getBytes(),
					(byte) 85));

			// Only the identifier named by the type is compared; the other fields in the license
			// are ignored.
			if (licenseType.equals("deviceID")) {

				licenseAsString = decodeString(splittedId[5], (byte) 18);
				String deviceId = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();

				if (deviceId.equals(licenseAsString)) {
					unlockLicense(context);
				} else {
					showToast("Failed while applying License #286");
				}

			} else if (licenseType.equals("serial")) {

				licenseAsString = decodeString(splittedId[6], (byte) 33);

				if (Build.SERIAL.equals(licenseAsString)) {
					unlockLicense(context);
				} else {
					showToast("Failed while applying provided License #287");
				}

			} else if (licenseType.equals("androidID")) {
				licenseAsString = decodeString(splittedId[7], (byte) 49);

				String androidId = Settings.Secure.getString(
						context.getContentResolver(), Settings.Secure.ANDROID_ID);

				if (androidId.equals(licenseAsString)) {
					unlockLicense(context);
				} else {
					showToast("Failed while applying provided License #300");
				}

			} else if (licenseType.equals("macAddress")) {

				licenseAsString = decodeString(splittedId[8], (byte) 19);

				String macAddress = null;

				WifiManager wm = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {

					WifiInfo wi = wm.getConnectionInfo();
					if (wi != null) {
						macAddress = wi.getMacAddress();
					} else {
						macAddress = "02:00:00:00:00:00";
					}
				} else {
					macAddress = "02:00:00:00:00:00";
				}

				// The MAC is read again now, so a device that reports the placeholder MAC cannot
				// match a real address stored in the license.
				if (licenseAsString.equals(macAddress)) {
					unlockLicense(context);
				} else {
					showToast("Failed while applying provided License #320");
				}

			} else {

				// An unknown or corrupted type never unlocks.
				showToast("Failed while applying provided License #324");

			}

		}

	}

	/**
	 * XOR-decodes a string with one key; encoding uses the same call, because XOR is its own
	 * inverse.
	 */
	private static String decodeString(String encoded, byte key) {
		String decoded = "";
		decoded = new String(xorBytes(encoded.getBytes(), key));

		return decoded;
	}

	/**
	 * Returns a new array and leaves the input untouched; for example 65 XOR 34 gives 99, and XOR
	 * 34 again gives back 65.
	 */
	private static byte[] xorBytes(byte[] a, byte key) {
		byte[] out = new byte[a.length];

		for (int i = 0; i < a.length; i++) {
			out[i] = (byte) (a[i] ^ key);
		}
		return out;
	}

	/**
	 * Worker threads call this too, so the toast is always posted to the main activity's UI
	 * thread; when MainActivity.instance is null the message is dropped.
	 */
	public static void showToast(final String msg) {

		if (MainActivity.instance != null) {

			MainActivity.instance.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Reusing the toast changes its text in place, so rapid messages do not queue
					// up.
					if (toast != null) {
						toast.setText(msg);
						toast.show();
					} else {

						toast = Toast.makeText(
								MainActivity.instance.getApplicationContext(),
								msg, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			});
		}

	}

	/**
	 * Reads licensed only as it stands at this moment; the subtitle and the ads reflect whatever
	 * the earlier license check left there.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_licensing_a);


		// Stored before ads load, because loadInterstitial needs this instance as its context.
		activeInstance = this;

		// The action bar exists only from API 11; any failure while styling it is swallowed so the
		// screen still opens.
		if (Build.VERSION.SDK_INT >= 11) {
			try {

				this.getActionBar()
						.setBackgroundDrawable(
								getResources()
										.getDrawable(R.drawable.bg_blue));

				if (licensed) {
					this.getActionBar().setSubtitle("Genuine Version");
				} else {
					this.getActionBar().setSubtitle("Demo Version");
				}

			} catch (Exception ex) {

			}
		}


		// Licensed users get no banner and, since only loadBannerAd starts the interstitial load,
		// no exit ad either.
		if (licensed == false) {
			loadBannerAd();
		}

	}

	/**
	 * Cleared so the static reference does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		activeInstance = null;
	}

	/**
	 * Opens the file chooser restricted to names ending in "alp"; its result comes back through
	 * onActivityResult.
	 */
	public void applyLicenseButtonClicked(View view) {

		Intent applyLicenseFileIntent = new Intent(
				ManualLicensingActivity.this, FileChooserActivity.class);
		applyLicenseFileIntent.putExtra("input_regex_filter", ".*alp");

		applyLicenseFileIntent.putExtra("input_show_only_selectable", "true");
		startActivityForResult(applyLicenseFileIntent, requestCode);

	}

	public void requestLicenseButtonClicked(View view) {
		requestLicense();
	}

	/**
	 * The ad is shown first, then the activity closes underneath it.
	 */
	public void exitButtonClicked(View view) {
		showInterstitial();
		finish();
	}

	/**
	 * Back is consumed to show the exit ad before finishing; every other key keeps its default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			showInterstitial();
			finish();

			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	/**
	 * Picks the storage matching the reader: a private file for isLicensedForOldApi below API 16,
	 * SharedPreferences for isLicensed otherwise. Both paths write on a new thread, so licensed
	 * becomes true only after this method has returned.
	 */
	public static void unlockLicense(Context context) {

		if (Build.VERSION.SDK_INT < 16) {
			unlockLicenseForOldApi(context);
		} else {
			new Thread(new Task(context)).start();
		}

	}

	/**
	 * Without a network the banner is hidden and the interstitial is not requested either, so the
	 * exit ad has nothing to show.
	 */
	private void loadBannerAd() {
		adView = (AdView) findViewById(R.id.adview);

		if (isNetworkAvailable() == true) {
			adView.setVisibility(View.VISIBLE);

			AdRequest.Builder adBuilder = new AdRequest.Builder();

			adBuilder.addTestDevice("0BC84628828EC69CC33F3CE17749F8DA");
			adBuilder.addTestDevice("EE61A018BC8D867B09BEF87C5658A24E");
			adBuilder.addTestDevice("B3664BCF851F20631E307F4AF818A848");
			adBuilder.addTestDevice("70890DE01D369D93C050DB73DDABEB7E");
			AdRequest request = adBuilder
					.build();

			adView.loadAd(request);

			// Preloading now gives the interstitial time to finish loading before the user exits.
			loadInterstitial();
		} else {

			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * Pre-API-16 unlock: it chooses the identifier with the same priority as requestLicense and
	 * writes the masked type and value to a file that isLicensedForOldApi reads back.
	 */
	public static void unlockLicenseForOldApi(final Context context) {

		new Thread(new Runnable() {

			@SuppressLint("LongLogTag")
			@Override
			public void run() {

				String type;
				String id;

				String deviceID = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();
				String androidID = Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID);

				String macAddress;
				WifiManager wm = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {

					WifiInfo wi = wm.getConnectionInfo();
					if (wi != null) {
						macAddress = wi.getMacAddress();
					} else {
						macAddress = "02:00:00:00:00:00";
					}
				} else {
					macAddress = "02:00:00:00:00:00";
				}

				// When no identifier exists the literal "none" is stored, which no check accepts
				// as a valid type.
				if (deviceID != null) {
					type = "deviceID";
					id = deviceID;
				} else if (Build.SERIAL.equals(android.os.Build.UNKNOWN) == false) {
					type = "serial";
					id = Build.SERIAL;
				} else if (!androidID.equals("")) {
					type = "androidID";
					id = androidID;
				} else if (macAddress.equals("02:00:00:00:00:00") == false) {
					type = "macAddress";
					id = macAddress;
				} else {
					type = "none";
					id = "none";
				}

				Log.e("usedId: ", type + "");
				Log.e("usedIdAsString: ", id + "");

				// Type and value use different key sets; isLicensedForOldApi must undo exactly
				// these keys.
				type = new String(xorBytes(type.getBytes(), (byte) 126));
				type = new String(xorBytes(type.getBytes(), (byte) 96));
				type = new String(xorBytes(type.getBytes(), (byte) 77));
				String licenseTypeEncrypted = new String(xorBytes(
						type.getBytes(), (byte) 34));

				id = new String(xorBytes(id.getBytes(), (byte) 110));
				id = new String(xorBytes(id.getBytes(), (byte) 80));
				id = new String(xorBytes(id.getBytes(), (byte) 61));
				String licenseAsStringEncrypted = new String(xorBytes(
						id.getBytes(), (byte) 34));

				// Save type and value in a file, so they can be checked
				// by isLicensedForOldApi() on Android API below 16
				String finalStringToBackup = licenseTypeEncrypted
						+ "<<<<<---->>>>>" + licenseAsStringEncrypted;

				// The file lives in internal app storage and each unlock overwrites it.
				File backupFile = new File(context.getFilesDir()
						.getAbsolutePath() + "/typeAndValue");

				Log.e("unLockLicenseForOldApi(): ",
						"backupFile: " + backupFile.getAbsolutePath());

				// Any write failure returns before licensed is set, so nothing unlocks and no
				// success toast appears.
				try {

					FileOutputStream fos = new FileOutputStream(backupFile);
					fos.write(finalStringToBackup.getBytes(), 0,
							finalStringToBackup.getBytes().length);
					fos.flush();
					fos.close();

				} catch (FileNotFoundException ex) {
					Log.e("unLockLicenseForOldApi(): ", "Error #612");
					ex.printStackTrace();
					return;

				} catch (IOException ex) {
					Log.e("unLockLicenseForOldApi(): ", "Error #616");
					ex.printStackTrace();
					return;

				} catch (Exception ex) {
					Log.e("unLockLicenseForOldApi(): ", "Error 620");
					ex.printStackTrace();
					return;
				}

				Log.e("unLockLicenseForOldApi(): ",
						"Successfully completed without errors");

				// Set only after the file is safely written, so the stored and in-memory states
				// agree.
				licensed = true;

				//
				// Now start the Service
				//
				showToast("Successful...!\nThank you for using Ads free version of the Tour Racer");

				if (MainActivity.instance != null) {

					MainActivity.instance.startServiceWithDelay(false);
				}

				// The UI refresh is posted to that activity's own thread, because this code runs
				// on a worker thread.
				if (LicenseActivity.current != null) {

					LicenseActivity.current.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							LicenseActivity.current.updateLicenseUi();

						}
					});

				}

			}
		}).start();

	}

	/**
	 * Keeps one static interstitial across activity instances and requests a new one only when
	 * none is loaded yet.
	 */
	private void loadInterstitial() {
		if (activeInstance != null) {

			// An ad that is already loaded is kept, so reopening the screen does not throw away a
			// ready ad.
			if (interstitialAd != null && interstitialAd.isLoaded() == true) {
				Log.e("Ads: ", "Interstitial has already prepared...");
			} else {

				interstitialAd = new InterstitialAd(activeInstance);

				interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

				AdRequest interstitialAdRequest = new AdRequest.Builder()
						.addTestDevice("0BC84628828EC69CC33F3CE17749F8DA")
						.addTestDevice("EE61A018BC8D867B09BEF87C5658A24E")
						.addTestDevice("B3664BCF851F20631E307F4AF818A848").addTestDevice("70890DE01D369D93C050DB73DDABEB7E").build();


				interstitialAd.loadAd(interstitialAdRequest);

				interstitialAd.setAdListener(new AdListener() {

					@Override
					public void onAdClosed() {
						Log.e("Interstitial: ", "onAdClosed()...");
					}
				});
			}
		}
	}

	/**
	 * Dispatches by API level to the matching store and leaves the result only in licensed; it
	 * returns nothing.
	 */
	public static void isLicensed(final Context context) {

		Log.e("NetKeyLicensing: ", "isLicensed()");

		if (Build.VERSION.SDK_INT < 16) {

			isLicensedForOldApi(context);

		} else {

			SharedPreferences prefs = context.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);

			// When the key is absent, a fixed default string goes through the same decoding as a
			// stored value would.
			String licenseTypeEncrypted = prefs.getString(new String(
					xorBytes(licenseKey1Test.getBytes(), (byte) 47)),
					"0xeef18334ea");

			String licenseTypeDecrypted;

			String licenseAsStringEncrypted = prefs
					.getString(new String(xorBytes(licenseKey2Test.getBytes(),
							(byte) 47)), "0xaaf181d4ce");

			String licenseAsStringDecrypted;

			Log.e("NetKeyLicensing: ", "licenseTypeEncrypted = "
					+ licenseTypeEncrypted);
			Log.e("NetKeyLicensing: ", "licenseAsStringEncrypted = "
					+ licenseAsStringEncrypted);

			// Four XOR passes undo the type masking applied in Task with the same four keys.
			licenseTypeDecrypted = new String(xorBytes(
					licenseTypeEncrypted.getBytes(), (byte) 34));

			licenseTypeDecrypted = new String(xorBytes(
					licenseTypeDecrypted.getBytes(), (byte) 77));

			licenseTypeDecrypted = new String(xorBytes(
					licenseTypeDecrypted.getBytes(), (byte) 96));

			licenseTypeDecrypted = new String(xorBytes(
					licenseTypeDecrypted.getBytes(), (byte) 126));

			licenseAsStringDecrypted = new String(xorBytes(
					licenseAsStringEncrypted.getBytes(), (byte) 34));

			licenseAsStringDecrypted = new String(xorBytes(
					licenseAsStringDecrypted.getBytes(), (byte) 61));

			licenseAsStringDecrypted = new String(xorBytes(
					licenseAsStringDecrypted.getBytes(), (byte) 80));

			licenseAsStringDecrypted = new String(xorBytes(
					licenseAsStringDecrypted.getBytes(), (byte) 110));

			Log.e("NetKeyLicensing: ", "licenseTypeDecrypted = "
					+ licenseTypeDecrypted);

			Log.e("NetKeyLicensing: ", "licenseAsStringDecrypted = "
					+ licenseAsStringDecrypted);

			// Each branch compares the stored value with the identifier read from the device now,
			// so a restored backup on another device fails.
			if (licenseTypeDecrypted.equals("deviceID")) {

				String deviceId = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();

				if (deviceId.equals(licenseAsStringDecrypted)) {
					licensed = true;
				} else {
					licensed = false;
				}

			} else if (licenseTypeDecrypted.equals("serial")) {

				if (Build.SERIAL.equals(licenseAsStringDecrypted)) {

					licensed = true;
				} else {
					licensed = false;
				}

			} else if (licenseTypeDecrypted.equals("androidID")) {
				String androidId = Settings.Secure.getString(
						context.getContentResolver(), Settings.Secure.ANDROID_ID);

				if (androidId.equals(licenseAsStringDecrypted)) {

					licensed = true;

				} else {
					licensed = false;
				}

			} else if (licenseTypeDecrypted.equals("macAddress")) {

				String macAddress = null;

				WifiManager wm = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {

					WifiInfo wi = wm.getConnectionInfo();
					if (wi != null) {
						macAddress = wi.getMacAddress();
					} else {
						macAddress = "02:00:00:00:00:00";
					}
				} else {
					macAddress = "02:00:00:00:00:00";
				}

				if (macAddress.equals(licenseAsStringDecrypted)) {
					licensed = true;
				} else {
					licensed = false;
				}

			} else {
				// Any unrecognised type, including data that decodes badly, ends up unlicensed.
				licensed = false;
			}

			Log.e("NetKeyLicensing: ", "mIsLicensed == " + licensed);
		}

	}

	/**
	 * Shows the ad only once it has finished loading; otherwise the exit goes ahead without one.
	 * After a successful show it also clears LicenseActivity.showAdOnExit.
	 */
	private void showInterstitial() {
		Log.e("Ads: ", "showInterstitial()...");
		if (interstitialAd != null) {

			Log.e("Ads: ", "showInterstitial()..");

			if (interstitialAd.isLoaded() == true) {
				Log.e("Ads: ", "showInterstitial().show()");
				interstitialAd.show();
				LicenseActivity.showAdOnExit = false;
			}

		}

	}

	/**
	 * Pre-API-16 check that reads the type/value file written by unlockLicenseForOldApi.
	 */
	@SuppressLint("LongLogTag")
	public static void isLicensedForOldApi(Context context) {

		Log.e("isLicensedForOldApi: ", "isLicensedForOldApi()");

		File backupFile = new File(context.getFilesDir() + ""
				+ "/typeAndValue");

		Log.e("isLicensedForOldApi(): ",
				"backupFile: " + backupFile.getAbsolutePath());

		String contents = "";
		String licenseIdTypeDecrypted;
		String licenseIdValueDecrypted;

		String licenseIdTypeEncrypted;
		String licenseIdValueEncrypted;

		// Reads the file in 1024-byte chunks and appends each chunk until end of stream.
		try {

			int n = 0;
			FileInputStream backupInputStream = new FileInputStream(backupFile);
			byte[] bytes = new byte[1024];
			while ((n = backupInputStream.read(bytes)) > 0) {

				String aString = new String(bytes, 0, n);
				contents += aString;

			}

			backupInputStream.close();

		} catch (FileNotFoundException ex) {
			// A missing or unreadable file returns early and leaves licensed at its current value
			// rather than setting it false.
			Log.e("isLicensedForOldApi(): ", "Error #756");
			ex.printStackTrace();
			return;

		} catch (IOException ex) {
			Log.e("isLicensedForOldApi(): ", "Error #761");
			ex.printStackTrace();
			return;

		} catch (Exception ex) {
			Log.e("isLicensedForOldApi(): ", "Error 765");
			ex.printStackTrace();
			return;
		}

		// The separator matches the one unlockLicenseForOldApi writes between type and value.
		String[] splittedId = contents.split("<<<<<---->>>>>");

		licenseIdTypeEncrypted = splittedId[0];
		licenseIdValueEncrypted = splittedId[1];

		Log.e("isLicensedForOldApi(): ", "licenseIdTypeEncrypted = "
				+ licenseIdTypeEncrypted);

		Log.e("isLicensedForOldApi(): ", "licenseIdValueEncrypted = "
				+ licenseIdValueEncrypted);

		// The same four keys as the write side, in reverse order, restore the plain type and
		// value.
		licenseIdTypeDecrypted = new String(xorBytes(
				licenseIdTypeEncrypted.getBytes(), (byte) 34));

		licenseIdTypeDecrypted = new String(xorBytes(
				licenseIdTypeDecrypted.getBytes(), (byte) 77));

		licenseIdTypeDecrypted = new String(xorBytes(
				licenseIdTypeDecrypted.getBytes(), (byte) 96));

		licenseIdTypeDecrypted = new String(xorBytes(
				licenseIdTypeDecrypted.getBytes(), (byte) 126));

		licenseIdValueDecrypted = new String(xorBytes(
				licenseIdValueEncrypted.getBytes(), (byte) 34));

		licenseIdValueDecrypted = new String(xorBytes(
				licenseIdValueDecrypted.getBytes(), (byte) 61));

		licenseIdValueDecrypted = new String(xorBytes(
				licenseIdValueDecrypted.getBytes(), (byte) 80));

		licenseIdValueDecrypted = new String(xorBytes(
				licenseIdValueDecrypted.getBytes(), (byte) 110));

		Log.e("isLicensedForOldApi(): ", "licenseIdTypeDecrypted = "
				+ licenseIdTypeDecrypted);

		Log.e("isLicensedForOldApi(): ", "licenseIdValueDecrypted = "
				+ licenseIdValueDecrypted);

		if (licenseIdTypeDecrypted.equals("deviceID")) {

			String deviceId = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

			if (deviceId.equals(licenseIdValueDecrypted)) {
				licensed = true;
			} else {

				licensed = false;
			}

		} else if (licenseIdTypeDecrypted.equals("serial")) {

			if (Build.SERIAL.equals(licenseIdValueDecrypted)) {

				licensed = true;
			} else {

				licensed = false;
			}

		} else if (licenseIdTypeDecrypted.equals("androidID")) {

			String androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			if (androidId.equals(licenseIdValueDecrypted)) {

				licensed = true;

			} else {

				licensed = false;
			}

		} else if (licenseIdTypeDecrypted.equals("macAddress")) {

			String macAddress = null;

			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {

				WifiInfo wi = wm.getConnectionInfo();
				if (wi != null) {
					macAddress = wi.getMacAddress();
				} else {
					macAddress = "02:00:00:00:00:00";
				}

			} else {

				macAddress = "02:00:00:00:00:00";
			}

			if (macAddress.equals(licenseIdValueDecrypted)) {

				licensed = true;

			} else {

				licensed = false;
			}

		} else {

			// An unknown type clears the license.
			licensed = false;
		}

		Log.e("isLicensedForOldApi(): ", "mIsLicensed == " + licensed);

	}

	/**
	 * True while a network is connected or still connecting, so a connection in progress already
	 * counts as available.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return false;
		} else if (!info.isConnectedOrConnecting()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Unlock work for API 16 and up: it stores the masked identifier type and value in
	 * SharedPreferences, then sets licensed and starts the service.
	 */
	static class Task implements Runnable {

		Context context;

		public Task(Context context) {
			this.context = context;
		}

		@SuppressLint("LongLogTag")
		@Override
		public void run() {
			String type;
			String id;

			String deviceID = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getDeviceId();
			String androidID = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
			String macAddress;

			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {

				WifiInfo wi = wm.getConnectionInfo();
				if (wi != null) {
					macAddress = wi.getMacAddress();
				} else {
					macAddress = "02:00:00:00:00:00";
				}
			} else {
				macAddress = "02:00:00:00:00:00";
			}

			// Uses the same priority as requestLicense, so the stored type agrees with the type
			// written into the request file.
			if (deviceID != null) {
				type = "deviceID";
				id = deviceID;
			} else if (Build.SERIAL.equals(android.os.Build.UNKNOWN) == false) {
				type = "serial";
				id = Build.SERIAL;
			} else if (!androidID.equals("")) {
				type = "androidID";
				id = androidID;
			} else if (macAddress.equals("02:00:00:00:00:00") == false) {
				type = "macAddress";
				id = macAddress;
			} else {
				type = "none";
				id = "none";
			}

			Log.e("usedId: ", type + "");
			Log.e("usedIdAsString: ", id + "");

			SharedPreferences preferences = context.getSharedPreferences(
					prefsName, Context.MODE_PRIVATE);
			SharedPreferences.OnSharedPreferenceChangeListener l = null;
			preferences.registerOnSharedPreferenceChangeListener(l);

			// Only the entries under licenseKey1Test and licenseKey2Test are read back by
			// isLicensed; the other four keys receive fixed strings masked with 34.
			SharedPreferences.Editor editor = preferences.edit();

			// Save unique device key with its value
			editor.putString(new String(xorBytes(licenseKey1Real.getBytes(),
					(byte) 47)), new String(xorBytes(
					"realIDLicense11".getBytes(), (byte) 34)));

			editor.putString(new String(xorBytes(licenseKey1Tmp.getBytes(),
					(byte) 47)), new String(xorBytes(
					"realIDLicense12".getBytes(), (byte) 34)));

			type = new String(xorBytes(type.getBytes(), (byte) 126));
			type = new String(xorBytes(type.getBytes(), (byte) 96));
			type = new String(xorBytes(type.getBytes(), (byte) 77));
			String licenseTypeEncrypted = new String(xorBytes(type.getBytes(),
					(byte) 34));

			// The type is stored with the four-key mask that isLicensed undoes.
			editor.putString(new String(xorBytes(licenseKey1Test.getBytes(),
					(byte) 47)), licenseTypeEncrypted);

			id = new String(xorBytes(id.getBytes(), (byte) 110));
			id = new String(xorBytes(id.getBytes(), (byte) 80));
			id = new String(xorBytes(id.getBytes(), (byte) 61));
			String licenseAsStringEncrypted = new String(xorBytes(id.getBytes(),
					(byte) 34));

			// The value uses a different key set than the type, and isLicensed mirrors it.
			editor.putString(new String(xorBytes(licenseKey2Test.getBytes(),
					(byte) 47)), licenseAsStringEncrypted);

			editor.putString(new String(xorBytes(licenseKey2Tmp.getBytes(),
					(byte) 47)), new String(xorBytes(
					"realIdLicense21".getBytes(), (byte) 34)));

			editor.putString(new String(xorBytes(licenseKey2Real.getBytes(),
					(byte) 47)), new String(xorBytes(
					"realIdLicense22".getBytes(), (byte) 34)));

			// commit writes synchronously, which is acceptable on this worker thread; its result
			// is only logged.
			boolean apply = editor.commit();

			Log.e("unLockLicense(): ", "editor.commit: " + apply);

			// licensed is set even when commit reports failure, so the in-memory state can run
			// ahead of storage until the next isLicensed call.
			licensed = true;

			//
			// Now start the Service
			//
			showToast("Successful...!\nThank you for using Ads free version of the Tour Racer.");

			if (MainActivity.instance != null) {

				MainActivity.instance.startServiceWithDelay(false);
			}

		}

	}

}
