/*
 * Static helpers shared across screens. They convert dp using the density field, size or bold a
 * whole text span, post delayed callbacks through one lazily created Handler, and format numbers
 * and times. density must be set before dp gives correct pixels for the device. The Handler binds
 * to the looper of the thread that first calls runDelayed, so callbacks run there.
 */
package com.gallenex.speedometer;

import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;

import java.util.Locale;

public class UiUtils
{
	public static float density = 1.0f;
	public static String orientation = "Portrait";
	public static String mode = "Normal";
	public static boolean debugMode = false;

	private static Handler handler = null;
	private static Runnable runnable = null;

	public static interface Callback
	{
		void execute();
	}

	private static long startTime = 0L;
	private static long timeSwapBuff = 0L;
	private static long updateTime = 0L;

	public static int dp(int value)
	{
		// Adding 0.5 before truncation rounds to the nearest pixel; e.g. density 1.5 and 3 dp give
		// 4.5 + 0.5, which is 5.
		return (int)(density * value + 0.5f);
	}

	public static SpannableStringBuilder sizedText(int size, CharSequence text)
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		// The span covers the whole text, with the size given in dp and converted to pixels.
		ssb.setSpan(new AbsoluteSizeSpan(dp(size)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return ssb;
	}

	public static SpannableStringBuilder boldText(CharSequence text)
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return ssb;
	}

	public static Runnable runDelayed(int delay, final Callback callback)
	{
		if (handler == null)
		{
			handler = new Handler();
		}

		// Only the latest runnable is kept in the field, so callers must keep the returned one to
		// cancel it.
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				callback.execute();
			}
		};

		handler.postDelayed(runnable, delay);

		return runnable;
	}

	public static void cancelCallbacks(Runnable r)
	{
		// Does nothing before the first runDelayed call has created the handler.
		if (handler != null)
		{
			handler.removeCallbacks(r);
		}
	}

	public static String formatTwoDecimals(float value)
	{
		String g = "?";

		try
		{
			// Locale.US always uses a dot as the decimal separator, whatever the device locale;
			// "?" is returned only if formatting throws.
			g = String.format(Locale.US, "%.2f", value);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return g;
	}

	public static String formatThreeDecimals(float value)
	{
		String g = "?";

		try
		{
			g = String.format(Locale.US, "%.3f", value);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return g;
	}
	
	public static String padTwoDigits(int value) {
        String ret = String.valueOf(value);

        // A single character gets a leading zero, so 7 becomes "07"; -5 already has two characters
        // and stays "-5".
        if (ret.length() == 1) {
            ret = "0" + value;
        } else {
            ret = "" + value;
        }
        return ret;
    }
	
	public static String padTwoDigistsCopy(int value) {
        String ret = String.valueOf(value);

        if (ret.length() == 1) {
            ret = "0" + value;
        } else {
            ret = "" + value;
        }
        return ret;
    }

    public static String formatTime(int sec) {

        String timeCustom, secCreate, minsCreate;
        int mins, secs;

        if (sec != 0) {

            // Minutes are not wrapped into hours; e.g. 125 gives "02:05" and 3725 gives "62:05".
            mins = sec / 60;
            secs = sec - (mins * 60);
        } else {

            mins = 0;
            secs = 0;
        }

        secCreate = String.format("%02d", secs);
        minsCreate = String.format("%02d", mins);
        timeCustom = minsCreate + ":" + secCreate;

        return timeCustom;
    }
}
