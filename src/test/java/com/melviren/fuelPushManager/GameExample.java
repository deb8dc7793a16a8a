/*
 * Drives MyService the way the game would, on Robolectric's simulated clock. installGame registers
 * the game's package and launcher activity. start writes the six timers into the shared
 * preferences, then creates and starts the service. tick advances the main looper one second and
 * reports which notification ids were newly posted. run parses the timers from system properties,
 * may raise MyService.StopService, ticks until the service stops itself and prints each
 * notification and the final stored timers. MyServiceTest reuses KEYS, prefs, start and tick.
 */
package com.melviren.fuelPushManager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the game's (the host app's) part: installs the game's package, leaves the timers in the
 * "TimeToNotify" preferences, starts MyService and, with -DstopAfter, stops it as the game does.
 * Run: mvn -q test -Dtest=GameExample -Dtimers=3000,5,1,2,6,7 -DstopAfter=4
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	/**
	 * Preference keys in notification-id order: KEYS[i] is the timer whose notification has id i +
	 * 1, so healthTimer posts id 3.
	 */
	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

	/** Makes the game known to the package manager with a launcher activity, as when installed. */
	static void installGame() {
		// The package name comes from a MyService instance field, so the installed package always
		// matches the one the service targets.
		String game = new MyService().PackageName;
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = game;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = game;
		info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
		shadowOf(pm).installPackage(info);
		ComponentName main = new ComponentName(game, game + ".MainActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering MainActivity as a launcher activity lets the notification's content intent
		// point at it, as run prints and the tests check.
		shadowOf(pm).addActivityIfNotPresent(main);
		shadowOf(pm).addIntentFilterForActivity(main, filter);
	}

	/** Leaves the six timers in "TimeToNotify" and starts MyService as Android does. */
	static ServiceController<MyService> start(int... timers) {
		SharedPreferences.Editor editor = prefs().edit();
		for (int i = 0; i < KEYS.length; i++) {
			// timers must hold at least KEYS.length values, or this throws; any extra values are
			// ignored.
			editor.putInt(KEYS[i], timers[i]);
		}
		// commit writes synchronously, so the values are in place before the service is created
		// and started below.
		editor.commit();
		// Creates the service and delivers one start command with flags 0 and start id 1.
		return Robolectric.buildService(MyService.class).create().startCommand(0, 1);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	}

	/** Advances one second and returns the ids of the notifications posted in it. */
	static String tick(Notification[] seen) {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		String ids = "";
		// Starts at 1 because ids run from 1 to seen.length - 1. Each id is one digit, so run can
		// split the concatenated string back into ids.
		for (int id = 1; id < seen.length; id++) {
			Notification n = shadowOf(nm).getNotification(id);
			// A notification object that differs from the one last recorded for its id counts as
			// newly posted in this second.
			if (n != null && n != seen[id]) {
				seen[id] = n;
				ids += id;
			}
		}
		return ids;
	}

	@Test
	public void run() {
		installGame();
		String[] values = System.getProperty("timers", "3000,5,1,2,6,7").split(",");
		int[] timers = new int[KEYS.length];
		for (int i = 0; i < timers.length; i++) {
			timers[i] = Integer.parseInt(values[i].trim());
		}
		// With the default of -1, second never equals stopAfter + 1, so the flag is never raised.
		int stopAfter = Integer.getInteger("stopAfter", -1);
		MyService service = start(timers).get();
		Notification[] seen = new Notification[7];
		for (int second = 1; !shadowOf(service).isStoppedBySelf(); second++) {
			// The flag is raised before the tick of second stopAfter + 1, so the service sees it
			// on that tick; with 4, it is set before the fifth tick.
			if (second == stopAfter + 1) {
				System.out.println("second " + stopAfter + ": game sets MyService.StopService = true");
				MyService.StopService = true;
			}
			for (char id : tick(seen).toCharArray()) {
				// Turns the digit char back into the array index, for example '3' into 3.
				Notification n = seen[id - '0'];
				System.out.println("second " + second + ": notification " + id + " \""
						+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" opens "
						+ shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
			}
			if (shadowOf(service).isStoppedBySelf()) {
				System.out.println("second " + second + ": service stopped");
			}
		}
		for (String key : KEYS) {
			System.out.println(key + " = " + prefs().getInt(key, 0));
		}
	}
}
