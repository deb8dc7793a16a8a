/*
 * Checks MyService's timer behaviour through GameExample's helpers. Each test writes six timers,
 * starts the service, advances one-second ticks and compares which notification ids were posted
 * and which timer values were written back. The expectations require that a timer posts its
 * notification on the tick where it stands at zero, and that every tick lowers TimeInMilis by 1000
 * and each other timer by 1. They also require the service to stop itself on the first tick at
 * which every timer is already below zero, or once StopService is raised.
 */
package com.melviren.fuelPushManager;

import static com.melviren.fuelPushManager.GameExample.KEYS;
import static com.melviren.fuelPushManager.GameExample.prefs;
import static com.melviren.fuelPushManager.GameExample.tick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	/**
	 * JUnit makes a new instance per test, so each test starts with no notifications recorded;
	 * index 0 stays unused.
	 */
	private final Notification[] seen = new Notification[7];

	/** Installs the game (or not) and starts MyService on the given timers. */
	private MyService start(boolean gameInstalled, int... timers) {
		if (gameInstalled) {
			GameExample.installGame();
		}
		return GameExample.start(timers).get();
	}

	/**
	 * 99 is the default, so a key the service never wrote stands out from a real value.
	 */
	private int[] stored() {
		int[] values = new int[KEYS.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = prefs().getInt(KEYS[i], 99);
		}
		return values;
	}

	@Test
	public void eachTimerNotifiesOnItsTickThenTheServiceStops() {
		MyService service = start(true, 3000, 2, 0, 1, 4, 5);
		// Index i is tick i + 1: healthTimer at 0 fires first, then dailyLeaderBoardTimer at 1,
		// ReminderCallDuration at 2, TimeInMilis at 3000 ms on the fourth tick, and the timers at
		// 4 and 5 on the fifth and sixth.
		String[] expected = {"3", "4", "2", "1", "5", "6", "", ""};
		for (int second = 0; second < expected.length; second++) {
			assertEquals("second " + (second + 1), expected[second], tick(seen));
			// The service must run through six ticks and report itself stopped from the seventh
			// on. Seven ticks run in all, so the stored values end at 3000 - 7000 = -4000 and 0 -
			// 7 = -7.
			assertEquals(second >= 6, shadowOf(service).isStoppedBySelf());
		}
		// No tick after the stop on the seventh.
		assertArrayEquals(new int[] {-4000, -5, -7, -6, -3, -2}, stored());
		// Expected title and text for ids 1 to 6, in KEYS order.
		String[][] texts = {
				{"Energy is Full", "Your Energy is now Full!!\nCome back and continue your Naval Missions."},
				{"Come Back!", "The words about your command are spreading. Come and continue your Naval Missions."},
				{"Your purchase is complete", "Your purchase is complete"},
				{"Your upgrade is complete", "Your upgrade is complete"},
				{"Weekly competition has ended", "Click to Claim Your Rewards"},
				{"Monthly competition has ended", "Click to Claim Your Rewards"}};
		for (int id = 1; id <= 6; id++) {
			Notification n = seen[id];
			assertEquals(texts[id - 1][0], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(texts[id - 1][1], n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(android.R.drawable.sym_def_app_icon, n.icon);
			assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
			// Every notification must auto-cancel, use the default sound and vibration, and open
			// the game's MainActivity.
			assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
			assertEquals(service.PackageName + ".MainActivity",
					shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}

	@Test
	public void eachTickStoresTheTimersAndARestartGoesOnFromThem() {
		MyService service = start(true, 3000, 2, 0, 1, 4, 5);
		tick(seen);
		// One tick lowered TimeInMilis by 1000 and each other timer by 1, and healthTimer fired on
		// 0.
		assertArrayEquals(new int[] {2000, 1, -1, 0, 3, 4}, stored());
		// The process dies and takes the pending tick with it; Android then creates the service anew.
		service.stopTimer();
		// The fresh service reads the stored values, so dailyLeaderBoardTimer, now 0, fires on its
		// first tick.
		start(true, stored());
		assertEquals("4", tick(seen));
		assertArrayEquals(new int[] {1000, 0, -2, -1, 2, 3}, stored());
	}

	@Test
	public void stopServiceZeroesTheTimersAndStopsOnTheNextTick() {
		MyService service = start(true, 5000, 5, 5, 5, 5, 5);
		tick(seen);
		MyService.StopService = true;
		// This tick sees the flag, writes all six timers as 0 and stops the service instead of
		// counting down.
		tick(seen);
		assertArrayEquals(new int[6], stored());
		assertFalse(MyService.isServiceActive);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Cleared so that the next two ticks show the stopped service posts nothing and leaves the
		// zeros alone.
		MyService.StopService = false;
		assertEquals("", tick(seen) + tick(seen));
		assertArrayEquals(new int[6], stored());
	}

	@Test
	public void timersBelowTheirWindowNeverFireAndTheServiceStopsAtOnce() {
		MyService service = start(true, -5, -5, -5, -5, -5, -5);
		// Every timer is already below zero, so the first tick posts nothing and stops the
		// service.
		assertEquals("", tick(seen));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void withoutTheGameInstalledTheIconFallsBackAndTheNotificationIsPosted() {
		start(false, 5000, 5, 0, 5, 5, 5);
		assertEquals("3", tick(seen));
		// Without the game's package the icon is 0, yet healthTimer at 0 still posts id 3 on the
		// first tick.
		assertEquals(0, seen[3].icon);
	}
}
