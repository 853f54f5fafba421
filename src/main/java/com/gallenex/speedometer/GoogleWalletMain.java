/*
 * Runs the Play billing purchase of the single product id and reports the outcome in the status
 * text view.
 */
package com.gallenex.speedometer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;

/**
 * The Play Store purchase screen. Buying asks Play billing; only a paid answer unlocks the
 * Genuine version, through ManualLicensingActivity.unlockLicense.
 */
public class GoogleWalletMain extends Activity {
	static final String productId = "speedometer_genuine_version";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_wallet_main);
		try {
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
			getActionBar().setSubtitle(ManualLicensingActivity.licensed ? "Genuine Version" : "Demo Version");
		} catch (Exception ex) {
		}
	}

	/**
	 * Has the View-parameter signature of an XML onClick handler. The status view is fetched
	 * before the call so the callback, which may run after this method returns, can still write to
	 * it.
	 */
	public void buyButtonClicked(View view) {
		final TextView status = (TextView) findViewById(R.id.google_wallet_tv_status);
		PlayBilling.purchase(productId, new PlayBilling.PurchaseListener() {
			public void onPurchaseFinished(String product, boolean paid) {
				if (paid) {
					// GoogleWalletMain.this is passed as the context because a plain this inside
					// the listener would be the listener itself.
					ManualLicensingActivity.unlockLicense(GoogleWalletMain.this);
					status.setText("Thank you! The Genuine version is being unlocked.");
				} else {
					status.setText("The purchase did not complete. The app stays in Demo Version.");
				}
			}
		});
	}
}
