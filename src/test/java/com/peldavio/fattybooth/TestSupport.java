package com.peldavio.fattybooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The stand-in server, started once a JVM, and waiting on the app's background threads. */
public class TestSupport {
	public static final File STORE = new File("target/standin");
	public static final String FACEBOOK_NAME = "Fatty Tester";
	public static final String TWITPIC_USER = "fatty";
	public static final String TWITPIC_PASSWORD = "secret";

	static {
		try {
			StandInServer.start(STORE, FACEBOOK_NAME, TWITPIC_USER + ":" + TWITPIC_PASSWORD);
		} catch (BindException e) {
			// already serving this JVM from another sandbox
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void startServer() {
		// the static block does it
	}

	/** Runs the main looper until the condition holds, failing after 20 s. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Files the stand-in stored in a folder: crash, imgur, feed or twitpic. */
	public static File[] stored(String folder) {
		File[] files = new File(STORE, folder).listFiles();
		return files == null ? new File[0] : files;
	}
}
