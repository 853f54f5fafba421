package android.support.v4.app;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the Android support library's obfuscated permission check (checkSelfPermission),
 * which no registry here serves as a jar. It hands on to the framework's own check for this
 * process.
 */
public class b {
	public static int a(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
