package com.ralvilia.quest;

import java.awt.SplashScreen;
import java.util.logging.Logger;

// Closes the JVM splash screen once the game is ready, or after a timeout
final class Splash {
	private static final long WATCHDOG_MS = 90_000L;
	/**
	 * volatile so the unlocked check in close sees another thread's write.
	 */
	private static volatile boolean done = false;

	private Splash() {
	}

	// starts the watchdog that closes the splash after WATCHDOG_MS
	static void arm(Logger log) {
		try {
			// With no splash shown, done is set so later calls start no timers.
			if (SplashScreen.getSplashScreen() == null) {
				done = true;
				return;
			}
			log.info("⏳ 起動中の画面を出しています（あそぶ画面が開いたら消えます）");
			Thread t = new Thread(() -> {
				try {
					Thread.sleep(WATCHDOG_MS);
				} catch (InterruptedException ignored) {
					return;
				}
				close(log, "見張り(90秒)");
			}, "eq-splash-watchdog");
			// Daemon, so a sleeping timer never keeps the JVM alive.
			t.setDaemon(true);
			t.start();
		} catch (Throwable ignored) {
			done = true;
		}
	}

	// closes the splash after ms unless it is already closed
	static void giveUpIn(Logger log, long ms) {
		if (done)
			return;
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException ignored) {
				return;
			}
			close(log, "画面が" + (ms / 1000) + "秒 来なかった");
		}, "eq-splash-giveup");
		t.setDaemon(true);
		t.start();
	}

	// closes the splash once; later calls do nothing
	static void close(Logger log, String why) {
		if (done)
			return;
		// Rechecked under the lock so only one caller closes the splash.
		synchronized (Splash.class) {
			if (done)
				return;
			done = true;
		}
		try {
			SplashScreen s = SplashScreen.getSplashScreen();
			if (s != null) {
				s.close();
				log.info("⏳ 起動中の画面を消しました（" + why + "）");
			}
		} catch (Throwable ignored) {
		}
	}
}
