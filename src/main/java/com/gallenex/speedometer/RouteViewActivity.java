/*
 * Route point screen with an audio file field, a button that opens the recorder, and a Back key
 * that may ask before leaving. The static instance is set in onCreate and cleared in onDestroy so
 * other screens can reach the open screen. exitPromptEnabled is static, so a change to it lasts
 * for the whole process, not only for one screen.
 */
package com.gallenex.speedometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Holds a route point's audio file. Its button opens AudioRecorderActivity, whose "Use this file"
 * writes the recording's path into audioFileEdit.
 */
public class RouteViewActivity extends Activity {
	public static RouteViewActivity instance = null;
	/** While true, Back asks before leaving. */
	public static boolean exitPromptEnabled = true;
	EditText audioFileEdit = null;
	EditText audioFileEditText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_view);
		instance = this;
		audioFileEdit = (EditText) findViewById(R.id.route_view_audio_file_edittext);
		try {
			getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
			getActionBar().setSubtitle(ManualLicensingActivity.licensed ? "Genuine Version" : "Demo Version");
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	public void recordAudioButtonClicked(View view) {
		startActivity(new Intent(this, AudioRecorderActivity.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back with the prompt enabled is intercepted. Every other key, and Back with the
		// prompt off, goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && exitPromptEnabled) {
			new AlertDialog.Builder(this).setTitle("Leave this screen?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("No", null).show();
			// Returning true consumes the key, so the screen stays until Yes calls finish; No just
			// closes the dialog.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
