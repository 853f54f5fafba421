/*
 * Shows the app's license status and offers three ways to unlock it: a Play Store screen, a manual
 * licensing screen and a net-key dialog. On the net-key path, processCode turns an eight-character
 * code into a download URL and a one-byte XOR key. downloadLicenseData then fetches the file on a
 * worker thread, XORs it and keeps its fourth ";;;"-separated field as the secret. It also rewires
 * the dialog's proceed button so the next entry is compared against that secret. The static
 * current, toast and interstitial tie background work and ads to whichever instance lives between
 * onCreate and onDestroy.
 */
package com.gallenex.speedometer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class LicenseActivity extends Activity
{
	/**
	 * Holds the most recent download thread; each downloadLicenseData call replaces the reference
	 * with a new thread.
	 */
	static Thread worker = null;
	
	/**
	 * One toast is reused, so a new message replaces the visible text instead of queueing another
	 * toast.
	 */
	private static Toast toast = null;

	/**
	 * Read by the exit button and the back key; onCreate sets it to true again for unlicensed
	 * sessions.
	 */
	public static boolean showAdOnExit = true;

	/**
	 * Set in onCreate and cleared in onDestroy; showToast and prepareInterstitial do nothing while
	 * it is null, and the worker thread posts UI work through it.
	 */
	public static LicenseActivity current = null;
	
	/**
	 * Static so an ad that has finished loading is kept across instances and is not requested
	 * again.
	 */
	private static InterstitialAd interstitialAd = null;
	
	LinearLayout licenseStatusLayout;
	TextView licenseStatusText;
	TextView licenseStatusLabel;
	TextView benefitsText;
	TextView chooseText;
	TextView playStoreText;
	TextView netKeyText;
	TextView manualText;

	/**
	 * Filled by the worker thread from the decrypted file, then compared with the typed
	 * passphrase.
	 */
	String secretKey;
	/**
	 * Number of bytes copied into data so far; after the read loop it equals the total bytes
	 * received.
	 */
	int writePos;
	/**
	 * Sized from the response's reported content length before any bytes are read.
	 */
	byte[] data;
	/**
	 * Parsed from the last two hex characters of the code in processCode before the download
	 * starts.
	 */
	byte xorKey;

	/**
	 * The net-key dialog; error paths on the worker thread dismiss it too.
	 */
	Dialog dialog;
	TextView proceedButton;
	TextView cancelButton;
	EditText passphraseField;

	AdView adView = null;

	private void initAds()
	{
		adView = (AdView) findViewById(R.id.adview);

		// With no active network the banner is set to GONE so the layout reserves no space for it,
		// and no interstitial is requested.
		if (isNetworkConnected())
		{
			adView.setVisibility(View.VISIBLE);
			
			AdRequest.Builder builder = new AdRequest.Builder();
			// Registered test devices receive test ads instead of live ones.
			builder.addTestDevice("0BC84628828EC69CC33F3CE17749F8DA");
			builder.addTestDevice("EE61A018BC8D867B09BEF87C5658A24E");
			builder.addTestDevice("B3664BCF851F20631E307F4AF818A848");
			builder.addTestDevice("70890DE01D369D93C050DB73DDABEB7E");
			AdRequest ar = builder.build();
			
			adView.loadAd(ar);

			prepareInterstitial();
		}
		else
		{
			adView.setVisibility(View.GONE);
		}
	}
	
	private void prepareInterstitial()
	{
		// InterstitialAd needs a live context, so nothing happens without a current instance.
		if (current != null)
		{
			if (interstitialAd != null && interstitialAd.isLoaded())
			{
				Log.e("Ads: ", "Interstitial has already prepared...");
			}
			else
			{
				interstitialAd = new InterstitialAd(current);
				interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

				AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("0BC84628828EC69CC33F3CE17749F8DA")
					.addTestDevice("EE61A018BC8D867B09BEF87C5658A24E")
					.addTestDevice("B3664BCF851F20631E307F4AF818A848")
					.addTestDevice("70890DE01D369D93C050DB73DDABEB7E")
					.build();
					
				interstitialAd.loadAd(adRequest);

				// The listener only logs on close; nothing here requests a new ad afterwards.
				interstitialAd.setAdListener(new AdListener () {
						@Override
						public void onAdClosed()
						{
							Log.e("Interstitial: ", "onAdClosed()...");
						}
					});
			}
		}
	}
	
	/**
	 * Static so it can be called without an instance; nothing shows unless the app is unlicensed
	 * and the ad exists and has finished loading, and callers finish the activity either way.
	 */
	private static void showInterstitialAd()
	{
		Log.e("Ads: ", "showInterstitial()...");
		
		if (!ManualLicensingActivity.licensed && interstitialAd != null)
		{
			Log.e("Ads: ", "showInterstitial()..");

			if (interstitialAd.isLoaded())
			{
				Log.e("Ads: ", "showInterstitial().show()");
				
				interstitialAd.show();
			}
		}
	}
	
	private boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo(); 

		if (ni != null) 
		{
			// Counts a network that is still connecting as connected; no active network gives
			// false.
			return ni.isConnectedOrConnecting();
		} 
		else
		{
			return false; 
		}
	}

	/**
	 * Depends on bindViews having run, because it writes straight to the bound views. Licensed
	 * gives green with black text and hides the four unlock-option texts; unlicensed gives red
	 * with white text and shows them.
	 */
	void updateLicenseUi()
	{
		if (ManualLicensingActivity.licensed)
		{
			licenseStatusLayout.setBackgroundColor(Color.GREEN);

			licenseStatusText.setTextColor(Color.BLACK);
			licenseStatusLabel.setTextColor(Color.BLACK);
			benefitsText.setTextColor(Color.BLACK);

			licenseStatusText.setText("LICENSED ");
			benefitsText.setText("Thank you for using the Genuine version of the Tour Racer");

			chooseText.setVisibility(View.INVISIBLE);
			playStoreText.setVisibility(View.INVISIBLE);
			netKeyText.setVisibility(View.INVISIBLE);
			manualText.setVisibility(View.INVISIBLE);

			// The action bar subtitle is only set on API 11 and up, and any exception from the
			// action bar lookup is swallowed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				try
				{
					if (ManualLicensingActivity.licensed)
					{
						getActionBar().setSubtitle("Genuine Version");
					}
					else
					{
						getActionBar().setSubtitle("Demo Version");
					}
				}
				catch (Exception ex) { }
			}
		}
		else
		{
			licenseStatusLayout.setBackgroundColor(Color.RED);
			
			licenseStatusText.setTextColor(Color.WHITE);
			licenseStatusLabel.setTextColor(Color.WHITE);
			benefitsText.setTextColor(Color.WHITE);

			licenseStatusText.setText("UNLICENSED! ");
			benefitsText.setText("Unlicensed version has limitations.! Please obtain the genuine version using any of the following methods..");

			chooseText.setVisibility(View.VISIBLE);
			playStoreText.setVisibility(View.VISIBLE);
			netKeyText.setVisibility(View.VISIBLE);
			manualText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Network I/O runs on a new thread because Android rejects it on the main thread. Each failing
	 * stage shows a toast with its own number and dismisses the dialog before returning.
	 */
	void downloadLicenseData(final String link)
	{
		worker = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						URL downloadLink = new URL(link);

						URLConnection urlConnection;

						InputStream in;

						try
						{
							urlConnection = downloadLink.openConnection();
							// Connecting and each read give up after 10 seconds.
							urlConnection.setConnectTimeout(10000);
							urlConnection.setReadTimeout(10000);
							urlConnection.connect();

							// The buffer is sized exactly to the reported length, and the loop
							// below fills it from the start.
							data = new byte[urlConnection.getContentLength()];

							in = new BufferedInputStream(urlConnection.getInputStream());
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							showToast("Error occurred..! #186");
							dialog.dismiss();
							return;
						}

						byte[] buffer = new byte[1024];

						int len1;

						try
						{
							len1 = in.read(buffer);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							showToast("Error occurred..! #198");
							in.close();
							dialog.dismiss();
							return;
						}

						// Reset before the loop so a repeated download starts filling at index 0.
						writePos = 0;

						// Reads continue until read returns -1 at end of stream; e.g. a 2500-byte
						// body arrives as 1024, 1024 and 452 bytes, leaving writePos at 2500.
						while (len1 != -1)
						{
							for (int i = 0; i < len1; i++)
							{
								data[writePos] = buffer[i];
								writePos++;
							}

							try
							{
								len1 = in.read(buffer);
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
								showToast("Error occurred..! #214");
								in.close();
								dialog.dismiss();
								return;
							}
						}

						try
						{
							in.close();
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
							showToast("Error occurred.. #233");
						}

						String gg = new String(data);

						// Success means the copied byte count reached the size taken from the
						// content length.
						if (writePos >= data.length)
						{
							showToast("Server request success!\nNow enter the secret key to proceed with licensing..");

							String dattay = new String(xorDecrypt(data, xorKey));

							// The fourth field becomes the secret; e.g. "a;;;b;;;c;;;d" splits
							// into four parts and gives "d".
							String[] xx = dattay.split(";;;");

							secretKey = xx[3];

							// View listeners must be changed on the UI thread. Replacing the
							// proceed listener means the next press checks the secret instead of
							// sending the text to processCode again.
							current.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										proceedButton.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View p1)
												{
													// Only an exact, case-sensitive match unlocks the
													// license, refreshes the status UI and closes the
													// dialog; a mismatch closes the dialog without
													// unlocking.
													if (passphraseField.getText().toString().equals(secretKey))
													{
														ManualLicensingActivity.unlockLicense(MainActivity.instance);
														showToast("Successfully unlocked..!");
														updateLicenseUi();
														dialog.dismiss();
													}
													else
													{
														showToast("Error..! Password mismatch");
														dialog.dismiss();
													}
												}
											});

										// Clears the code that was typed and changes the hint so
										// the user enters the secret next.
										passphraseField.getText().clear();
										passphraseField.setHint("Now enter the secret key");
									}
								});
						}
						else
						{
							showToast("Server request failed..!");
							dialog.dismiss();
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						showToast("Error occurred..! Unknown #235");
						dialog.dismiss();
					}
				}
			});

		worker.start();
	}

	/**
	 * XORs every byte with the same key and leaves the input unchanged, so applying it twice
	 * restores the data; e.g. 0x41 ^ 0x2A gives 0x6B.
	 */
	byte[] xorDecrypt(byte[] input, byte key)
	{
		byte[] output = new byte[input.length];

		for (int i = 0; i < input.length; ++i)
		{
			output[i] = (byte)(input[i] ^ key);
		}

		return output;
	}

	/**
	 * A null licenseStatusText marks views that are not yet bound, so lookups happen only once;
	 * onResume calls this before updateLicenseUi.
	 */
	void bindViews()
	{
		if (licenseStatusText == null)
		{
			licenseStatusLayout = (LinearLayout) findViewById(R.id.license_activity_ll_license_status);
			licenseStatusText = (TextView) findViewById(R.id.license_activity_tv_license_status);
			licenseStatusLabel = (TextView) findViewById(R.id.license_activity_tv_license_status_label);
			benefitsText = (TextView) findViewById(R.id.license_activity_tv_license_benefits);
			chooseText = (TextView) findViewById(R.id.license_activity_tv_choose_any_of_the);
			playStoreText = (TextView) findViewById(R.id.license_activity_tv_using_playstore);
			netKeyText = (TextView) findViewById(R.id.license_activity_tv_netkey_licensing);
			manualText = (TextView) findViewById(R.id.license_activity_tv_manual_licensing);
		}
	}

	/**
	 * Any length other than 8 is rejected. For example, "ab12cd7f" yields the path parts "ab",
	 * "12" and "cd" and the key text "7f".
	 */
	void processCode(String code)
	{
		// The first six characters select the download path, the last two are the hex XOR key
		if (code.length() == 8)
		{
			String downLink = new String("http://www.licensing.example/[1]/[2]/[3].txt");

			String f1 = code.substring(0, 2);
			String f2 = code.substring(2, 4);
			String f3 = code.substring(4, 6);

			downLink = downLink.replace("[1]", f1);
			downLink = downLink.replace("[2]", f2);
			downLink = downLink.replace("[3]", f3);

			String xxx = code.substring(6, 8);

			Log.e("EncryptionByte: ", xxx);

			try
			{
				// Parsing is hex into a signed byte, so "7f" gives 127, while "80" to "ff" exceed
				// the byte range and throw.
				xorKey = Byte.valueOf(xxx, 16);
			}
			catch (java.lang.NumberFormatException ex)
			{
				showToast("Error occurred..!,  #266");
				dialog.dismiss();
				return;
			}

			String realtPassLink = downLink;

			Log.e("RealtPassLink: ", realtPassLink);

			Log.e("EncryptionByte: ", "0x" + xorKey);

			// The download is asynchronous, so the toast below appears before any result.
			downloadLicenseData(realtPassLink);

			showToast("Please wait for the resultant Toast message..");
		}
		else
		{
			showToast("Error occurred..! #273");
			dialog.dismiss();
		}
	}

	/**
	 * Each call builds a new dialog that cannot be cancelled and stores it in the field that the
	 * worker thread dismisses. At first, proceed sends the typed text to processCode, until
	 * downloadLicenseData replaces that listener.
	 */
	void showNetKeyDialog()
	{
		dialog = new Dialog(this, R.style.Custom_Dialog);
		dialog.setContentView(R.layout.net_key_licensing_dialog);
		dialog.setCancelable(false);

		proceedButton = (TextView) dialog.getWindow().findViewById(R.id.netkey_licensing_tv_proceed_button);
		cancelButton = (TextView) dialog.getWindow().findViewById(R.id.netkey_licensing_tv_cancel_button);
		passphraseField = (EditText) dialog.getWindow().findViewById(R.id.netkey_licensing_et_passphrase);

		cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					// Clears the field and restores the first hint so a later attempt starts from
					// the code step.
					passphraseField.getText().clear();
					passphraseField.setHint("Passkey");
					dialog.dismiss();
				}
			});

		proceedButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View p1)
				{
					String code = passphraseField.getText().toString();
					processCode(code);
				}
			});
		
		dialog.show();
	}

	/**
	 * Safe to call from any thread because it posts to the UI thread through current; messages are
	 * dropped while no instance is live.
	 */
	void showToast(final String message)
	{
		if (current != null)
		{
			current.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (toast != null)
						{
							toast.setText(message);
							toast.show();
						}
						else
						{
							toast = Toast.makeText(current, message, Toast.LENGTH_SHORT);
							toast.show();
						}
					}
				});
		}
	}
	
	/**
	 * Layout click handler; the activity finishes whether or not an ad is shown.
	 */
	public void exitButtonClicked(View view)
	{
		if (showAdOnExit)
		{
			showInterstitialAd();
		}
		
		finish();
	}
	
    public void licenseManagementButtonClicked(View view)
    {
        
    }
	
	public void manualLicensingButtonClicked(View view)
	{
		startActivity(new Intent(this, ManualLicensingActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license_a);
		
		// Set before initAds, because prepareInterstitial needs a live instance.
		current = this;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			try
			{
				getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));

				if (ManualLicensingActivity.licensed)
				{
					getActionBar().setSubtitle("Genuine Version");
				}
				else
				{
					getActionBar().setSubtitle("Demo Version");
				}
			}
			catch (Exception ex)
			{
				
			}
		}
			
		// Ads are only requested for unlicensed sessions.
		if (!ManualLicensingActivity.licensed)
		{
			showAdOnExit = true;
			
			initAds();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Once cleared, toasts and interstitial setup are skipped for this destroyed instance.
		current = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is handled like the exit button, and returning true consumes the key; other keys go
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (showAdOnExit)
			{
				showInterstitialAd();
			}
			
			finish();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		bindViews();
		// Refreshing on every resume reflects an unlock made in ManualLicensingActivity or by the
		// net-key dialog.
		updateLicenseUi();
	}
	
    public void showDeviceIdsButtonClicked(View view)
	{
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, androidId;
		tmDevice = tm.getDeviceId();
		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo connectionInfo;
		final String m_wlanMacAddress;
		// Falls back to "02:00:00:00:00:00" when there is no Wi-Fi service or connection info.
		if (wm != null && (connectionInfo = wm.getConnectionInfo()) != null)
		{
			m_wlanMacAddress = connectionInfo.getMacAddress();
		}
		else
		{
			m_wlanMacAddress = "02:00:00:00:00:00";
		}
		String deviceId;

		if (tmDevice == null)
		{
			if (!Build.SERIAL.equals("unknown"))
			{
				deviceId = Build.SERIAL;
			}
			else if (!androidId.equals("") || !m_wlanMacAddress.equals("02:00:00:00:00:00"))
			{

			}
		}

		// Builds six labelled lines separated by blank lines; a null device ID appears as the text
		// "null" through string concatenation.
		String dataToShow = "";

		String a1 = "Manufacturer: " + Build.MANUFACTURER + "\n\n";
		String a2 = "Model: " + Build.MODEL + "\n\n";
		String a3 = "Device ID: " + tmDevice + "\n\n";
		String a4 = "Serial Num: " + Build.SERIAL + "\n\n";
		String a5 = "Android ID: " + androidId + "\n\n";
		String a6 = "Mac Address: " + m_wlanMacAddress;

		dataToShow += a1 + a2 + a3 + a4 + a5 + a6;

		// A local dialog, separate from the net-key dialog field; its text field lets the user
		// select and copy the identifiers.
		final Dialog dialog = new Dialog(this, R.style.Custom_Dialog);
		dialog.setContentView(R.layout.device_info_dialog);

		final EditText info = (EditText) dialog.getWindow().findViewById(R.id.device_info_dialog_et_info);
		TextView button = (TextView) dialog.getWindow().findViewById(R.id.device_info_dialog_tv_ok);

		info.setText(dataToShow);

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View p1)
			{
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void usingNetKeyButtonClicked(View view)
	{
		showNetKeyDialog();
	}
	
    public void usingPlayStoreButtonClicked(View view)
	{
		// Opens the Play Store purchase screen.
		startActivity(new Intent(this, GoogleWalletMain.class));
	}
}
