/*
 * Drives the audio recorder reached from the route point screen. openRecorder walks main screen,
 * route view and recorder, and keeps routeView for the tests that check what the recorder hands
 * back. recordTwoSeconds records for two seconds, creates the output file and registers a 2500 ms
 * duration with ShadowMediaPlayer so the file can be played. The recorder's quality setting is a
 * static field that is also saved in preferences, so a newly built recorder reads the saved value
 * back.
 */
package com.gallenex.speedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class RecorderTest extends AppTest {
	/**
	 * Kept so a test can check the route point's audio field and the back handling of the screen
	 * that opened the recorder.
	 */
	RouteViewActivity routeView;
	AudioRecorderActivity recorder;

	/** Main screen, menu "Route point audio", then its "Record Audio" button. */
	AudioRecorderActivity openRecorder() {
		activity = launch().get();
		shadowOf(activity).clickMenuItem(R.id.action_route_point_audio);
		routeView = Robolectric.buildActivity(RouteViewActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		click(routeView, "Record Audio");
		return Robolectric.buildActivity(AudioRecorderActivity.class,
				shadowOf(routeView).getNextStartedActivity()).setup().get();
	}


	/** Records for two seconds; the microphone stand-in writes the file a real one would. */
	String recordTwoSeconds() throws Exception {
		// Recording is started through the same handler the record button uses.
		recorder.recordButtonClicked(recorder.recordButtonTextView);
		idle(2000);
		String path = recorder.recorder.getOutputPath();
		// The output file must exist on disk before the recorder is stopped and the file played.
		new File(path).createNewFile();
		// Without registered media info, ShadowMediaPlayer could not prepare this path. 2500 ms is
		// expected to show as "00:02".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2500, 0));
		recorder.recordButtonTextView.performClick();
		return path;
	}

	@Test
	public void recordCountsAndStops() throws Exception {
		recorder = openRecorder();
		recorder.fileNameEditText.setText("hello");
		recorder.recordButtonTextView.performClick();
		idle(1000);
		// While recording, the record button turns into Stop and playing is blocked, so playback
		// cannot overlap a recording.
		assertEquals("Stop", recorder.recordButtonTextView.getText().toString());
		assertEquals("00:01", recorder.recordTimeTextView.getText().toString());
		assertFalse(recorder.playButtonTextView.isEnabled());
		idle(1000);
		recorder.recordButtonTextView.performClick();
		String path = recorder.recorder.getOutputPath();
		// The typed name becomes the file name, with the .m4a extension that the default quality
		// gives.
		assertTrue(path.endsWith("/hello.m4a"));
		assertEquals(path, recorder.recordedFileNameTextView.getText().toString());
		assertEquals("Record", recorder.recordButtonTextView.getText().toString());
		assertTrue(recorder.playButtonTextView.isEnabled());
		assertTrue(recorder.useFileButtonTextView.isEnabled());
		assertEquals("00:02", recorder.recordTimeTextView.getText().toString());
	}

	@Test
	public void playCountsStopsAndResetsAtTheEnd() throws Exception {
		recorder = openRecorder();
		recordTwoSeconds();
		recorder.playButtonTextView.performClick();
		idle(1000);
		assertEquals("Stop", recorder.playButtonTextView.getText().toString());
		// The play label shows the elapsed time, then the total length taken from the registered
		// 2500 ms.
		assertEquals("00:01  00:02", recorder.playTimeTextView.getText().toString());
		assertFalse(recorder.recordButtonTextView.isEnabled());
		recorder.playButtonTextView.performClick();
		assertFalse(recorder.recorder.isPlaying());
		assertEquals("Play", recorder.playButtonTextView.getText().toString());
		recorder.playButtonTextView.performClick();
		// 4000 ms is past the 2500 ms length, so playback reaches its end and the screen goes back
		// to its idle state on its own.
		idle(4000);
		assertEquals("00:00  00:02", recorder.playTimeTextView.getText().toString());
		assertEquals("Play", recorder.playButtonTextView.getText().toString());
		assertTrue(recorder.recordButtonTextView.isEnabled());
	}

	@Test
	public void qualityIsSavedUsedAndLoadedAgain() throws Exception {
		recorder = openRecorder();
		shadowOf(recorder).clickMenuItem(R.id.action_audio_recorder_settings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the quality list is expected to be "low".
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// The preference is polled instead of read at once, because the save may land after the
		// button click returns.
		await(() -> "low".equals(app.getSharedPreferences("settings_pref_name", 0)
				.getString("settings_audio_quality", "")));
		// Low quality switches the output format, so the file ends in .3gp instead of .m4a.
		assertTrue(recordTwoSeconds().endsWith(".3gp"));
		// Overwriting the static field before building a new recorder shows that creation reloads
		// the saved value.
		AudioRecorderActivity.recordingQuality = "high";
		Robolectric.buildActivity(AudioRecorderActivity.class).setup();
		assertEquals("low", AudioRecorderActivity.recordingQuality);
	}

	@Test
	public void qualityCannotChangeWhileRecording() {
		recorder = openRecorder();
		recorder.recordButtonTextView.performClick();
		shadowOf(recorder).clickMenuItem(R.id.action_audio_recorder_settings);
		idle(0);
		// The settings menu is refused while recording; only the start of the toast text is
		// checked.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Recorder settings could not be changed"));
	}

	@Test
	public void aboutShowsTheAboutText() {
		recorder = openRecorder();
		shadowOf(recorder).clickMenuItem(R.id.action_audio_recorder_about);
		Dialog about = ShadowDialog.getLatestDialog();
		// The expected text is built the same way as the dialog's, from the HTML string resource,
		// so markup differences do not matter.
		assertEquals(Html.fromHtml(app.getString(R.string.about_cdata)).toString(),
				((TextView) about.findViewById(R.id.about_dialog_about_textview)).getText().toString());
	}

	@Test
	public void useThisFileFillsTheRoutePoint() throws Exception {
		recorder = openRecorder();
		String path = recordTwoSeconds();
		recorder.useFileButtonTextView.performClick();
		// "Use this file" puts the recorded path into the route point's audio field and closes the
		// recorder.
		assertEquals(path, routeView.audioFileEdit.getText().toString());
		assertTrue(recorder.isFinishing());
	}

	@Test
	public void cancelAndBackClose() {
		recorder = openRecorder();
		click(recorder, "Cancel");
		assertTrue(recorder.isFinishing());
		ActivityController<AudioRecorderActivity> again = Robolectric.buildActivity(AudioRecorderActivity.class).setup();
		again.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.get().isFinishing());
		// Back on the route view does not close it at once; it waits for the confirm dialog's
		// positive button.
		routeView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(routeView.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(routeView.isFinishing());
	}
}
