/*
 * Drives the licensing screens through Robolectric. Each test starts from a launched MainActivity
 * whose menu opens LicenseActivity, then follows one way to license: net key, Play Store, manual
 * request or manual apply. The licence state sits in the static ManualLicensingActivity.licensed
 * and in PlayBilling's test answer, so it outlives a single activity and the teardown puts the
 * billing answer back to unpaid. next() moves from screen to screen by replaying the intent each
 * screen started.
 */
package com.gallenex.speedometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

public class LicensingTest extends AppTest {
	/**
	 * The LicenseActivity opened in setup, built from the very intent the menu click started so it
	 * receives the same extras.
	 */
	LicenseActivity licensing;

	@Before
	public void device() {
		// A phone has an Android ID and lets the app read its state once asked.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		// Without this grant the device IDs dialog could not be expected to fill its phone-state
		// fields.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		activity = launch().get();
		shadowOf(activity).clickMenuItem(R.id.action_licensing);
		licensing = Robolectric.buildActivity(LicenseActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	/**
	 * PlayBilling's answer is static, so a test that sets it to paid would otherwise leak that
	 * answer into the tests after it.
	 */
	@After
	public void storeAnswersUnpaidAgain() {
		PlayBilling.answerPaidForTest(false);
	}


	<T extends Activity> T next(Activity from, Class<T> screen) {
		// Reads the next intent that the given activity started, so each call consumes one started
		// intent.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails early with a clear message if the click opened a different screen than the test
		// expects.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static int background(View view) {
		// Throws ClassCastException if the view's background is anything other than a plain colour
		// drawable.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void unlicensedAtStartWithTheWaysToLicense() {
		assertFalse(ManualLicensingActivity.licensed);
		assertEquals("Demo Version", activity.getActionBar().getSubtitle());
		assertEquals("Demo Version", licensing.getActionBar().getSubtitle());
		// The trailing space is part of the shown status text, so the comparison keeps it.
		assertEquals("UNLICENSED! ", licensing.licenseStatusText.getText().toString());
		assertEquals(Color.RED, background(licensing.licenseStatusLayout));
		assertEquals(View.VISIBLE, licensing.manualText.getVisibility());
	}

	@Test
	public void deviceIdsDialogListsTheIds() {
		click(licensing, "Show Device IDs");
		String info = ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.device_info_dialog_et_info))
				.getText().toString();
		// Only the Android ID label carries a value, the one written in setup; the other labels
		// are checked for presence alone.
		for (String label : new String[] { "Manufacturer: ", "Model: ", "Device ID: ", "Serial Num: ",
				"Android ID: a1b2c3d4e5f60718", "Mac Address: " }) {
			assertTrue(label, info.contains(label));
		}
	}

	@Test
	public void netKeyShowsTheCodesOwnErrors() throws Exception {
		// No licence server can be reached here: its requests go to a closed port on this machine.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		try {
			// The first two codes get an error toast straight after the click. Only the third
			// starts LicenseActivity.worker, so the test joins that thread for up to 20 s before
			// it reads the toast.
			click(licensing, "Using Net Key");
			EditText code = licensing.passphraseField;
			code.setText("ABC");
			licensing.proceedButton.performClick();
			idle(0);
			assertEquals("Error occurred..! #273", ShadowToast.getTextOfLatestToast());
			code.setText("A1B2C3ZZ");
			licensing.proceedButton.performClick();
			idle(0);
			assertEquals("Error occurred..!,  #266", ShadowToast.getTextOfLatestToast());
			code.setText("A1B2C30F");
			licensing.proceedButton.performClick();
			LicenseActivity.worker.join(20000);
			idle(0);
			assertEquals("Error occurred..! #186", ShadowToast.getTextOfLatestToast());
			assertFalse(ManualLicensingActivity.licensed);
			// Reopens the net key input to check that cancel empties whatever was typed.
			click(licensing, "Using Net Key");
			licensing.passphraseField.setText("A1B2");
			licensing.cancelButton.performClick();
			assertEquals("", licensing.passphraseField.getText().toString());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void playStoreAnswersUnpaid() {
		click(licensing, "Using Play Store");
		GoogleWalletMain store = next(licensing, GoogleWalletMain.class);
		click(store, "Buy");
		assertEquals("The purchase did not complete. The app stays in Demo Version.",
				((TextView) store.findViewById(R.id.google_wallet_tv_status)).getText().toString());
		assertFalse(ManualLicensingActivity.licensed);
	}

	@Test
	public void aPaidAnswerUnlocksAndTurnsTheStatusGreen() throws Exception {
		// Makes the billing call report a completed purchase; the teardown turns this back to
		// unpaid.
		PlayBilling.answerPaidForTest(true);
		click(licensing, "Using Play Store");
		click(next(licensing, GoogleWalletMain.class), "Buy");
		// The licensed flag is waited for rather than read at once, because the purchase answer
		// may arrive after the click returns.
		await(() -> ManualLicensingActivity.licensed);
		licensing.updateLicenseUi();
		assertEquals("LICENSED ", licensing.licenseStatusText.getText().toString());
		assertEquals(Color.GREEN, background(licensing.licenseStatusLayout));
		// Clearing the static flag and calling isLicensed again shows the licence is read back
		// from stored state, not only kept in memory.
		ManualLicensingActivity.licensed = false;
		ManualLicensingActivity.isLicensed(app);
		assertTrue(ManualLicensingActivity.licensed);
	}

	@Test
	public void manualRequestSharesTheFileThroughTheProvider() throws Exception {
		click(licensing, "Manual Licensing");
		ManualLicensingActivity manual = next(licensing, ManualLicensingActivity.class);
		click(manual, "Request License");
		Intent chooser = shadowOf(manual).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The file reaches the share target as a content URI inside the chooser's wrapped intent,
		// not as a raw file path.
		Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.example.androidbus.provider", stream.getAuthority());
		File request = new File(LicenseRequestProvider.directory, LicenseRequestProvider.fileName);
		assertTrue(request.getPath().contains("AndroidBus/tmp"));
		try (InputStream in = app.getContentResolver().openInputStream(stream)) {
			// Reading through the content resolver must give the same bytes as the request file on
			// disk.
			assertArrayEquals(Files.readAllBytes(request.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void manualApplyRefusesAFileThatIsNoLicence() throws Exception {
		click(licensing, "Manual Licensing");
		ManualLicensingActivity manual = next(licensing, ManualLicensingActivity.class);
		File bad = new File(Environment.getExternalStorageDirectory(), "bad.alp");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			out.write("not a licence".getBytes());
		}
		// A second file with another extension is created so the chooser's listing can be checked:
		// of the two files, exactly one entry is expected.
		new File(Environment.getExternalStorageDirectory(), "notes.txt").createNewFile();
		click(manual, "Apply License");
		Intent choose = shadowOf(manual).getNextStartedActivity();
		Activity chooser = Robolectric.buildActivity(
				ar.com.daidalos.afiledialog.FileChooserActivity.class, choose).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		// Hands the chooser's result back to the manual screen as its activity result, since
		// Robolectric does not deliver it on its own.
		shadowOf(manual).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		idle(0);
		assertEquals("Failed while applying License #269", ShadowToast.getTextOfLatestToast());
		assertFalse(ManualLicensingActivity.licensed);
	}

	@Test
	public void exitAndBackCloseTheScreens() {
		click(licensing, "Manual Licensing");
		ManualLicensingActivity manual = next(licensing, ManualLicensingActivity.class);
		click(manual, "Exit");
		assertTrue(manual.isFinishing());
		click(licensing, "Exit");
		assertTrue(licensing.isFinishing());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// These are built without an intent to check that back closes each screen even when it was
		// opened on its own.
		Activity[] screens = { Robolectric.buildActivity(LicenseActivity.class).setup().get(),
				Robolectric.buildActivity(ManualLicensingActivity.class).setup().get() };
		for (Activity screen : screens) {
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			assertTrue(screen.isFinishing());
		}
	}
}
