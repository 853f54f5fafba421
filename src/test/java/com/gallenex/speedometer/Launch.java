package com.gallenex.speedometer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The app's start under Robolectric (README): MainActivity launched from the launcher intent,
 * with the stand-ins from stubs/, printing each text the main screen shows. Not part of the suite.
 */
public class Launch extends AppTest {

	@Test
	public void start() {
		MainActivity activity = launch().get();
		System.out.println(activity.getTitle() + " - " + activity.getActionBar().getSubtitle());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	static void print(View view) {
		if (view instanceof TextView && view.getId() != View.NO_ID) {
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": "
					+ ((TextView) view).getText().toString().replace("\n", " "));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
