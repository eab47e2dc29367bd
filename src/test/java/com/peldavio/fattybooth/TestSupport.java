package com.peldavio.fattybooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** The stand-in server, started once a JVM, and waiting on the app's background threads. */
public class TestSupport {
	/**
	 * Relative to the working directory; the server writes here and stored() reads it back.
	 */
	public static final File STORE = new File("target/standin");
	public static final String FACEBOOK_NAME = "Fatty Tester";
	public static final String TWITPIC_USER = "fatty";
	public static final String TWITPIC_PASSWORD = "secret";

	static {
		try {
			// Accounts are user:password; only the part before the first colon is the name.
			StandInServer.start(STORE, FACEBOOK_NAME, TWITPIC_USER + ":" + TWITPIC_PASSWORD);
		} catch (BindException e) {
			// already serving this JVM from another sandbox
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calling this loads the class, so the static block runs, at most once a JVM.
	 */
	public static void startServer() {
		// the static block does it
	}

	/** Runs the main looper until the condition holds, failing after 20 s. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Posts from background threads run only when the main looper idles, so the condition
			// could never turn true without this.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Also runs work posted just as the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks as on the Android versions the app targets. From Android 11 on, starting an activity
	 * turns a file:// EXTRA_OUTPUT into a MediaStore Uri for apps that target older versions,
	 * through the media provider, which Robolectric lacks.
	 */
	public static void clickAsOnOldAndroid(View button) {
		ApplicationInfo info = button.getContext().getApplicationInfo();
		int target = info.targetSdkVersion;
		info.targetSdkVersion = Build.VERSION_CODES.R;
		try {
			button.performClick();
		} finally {
			// Restored even if the click throws, so later clicks see the real target.
			info.targetSdkVersion = target;
		}
	}

	/**
	 * The result screen on a pair: a 40 x 30 blue before and a 64 x 48 orange after picture,
	 * shown_before.png and shown_after.png.
	 */
	public static ActivityController<ViewMorphActivity> resultScreen(boolean alreadySaved) {
		Context app = RuntimeEnvironment.getApplication();
		Bitmap before = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		Bitmap after = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		before.eraseColor(Color.BLUE);
		// Opaque, and sized differently from before, so tests can tell the pictures apart by
		// width: 64 is after, 40 is before.
		after.eraseColor(0xffcc6633);
		Utils.writeImage(app, "shown_before.png", before);
		Utils.writeImage(app, "shown_after.png", after);
		Intent intent = new Intent(app, ViewMorphActivity.class).putExtra(Utils.KEY_BEFORE_BITMAP, "shown_before.png")
				.putExtra(Utils.KEY_AFTER_BITMAP, "shown_after.png").putExtra(Utils.KEY_BITMAP_ALREADY_SAVED, alreadySaved);
		return Robolectric.buildActivity(ViewMorphActivity.class, intent).setup();
	}

	/** Files the stand-in stored in a folder: crash, imgur, feed or twitpic. */
	public static Set<File> stored(String folder) {
		File[] files = new File(STORE, folder).listFiles();
		// A folder that does not exist yet gives an empty set.
		return new HashSet<File>(Arrays.asList(files == null ? new File[0] : files));
	}

	/** Files the stand-in stored in a folder since it held the given ones. */
	public static Set<File> added(Set<File> before, String folder) {
		Set<File> now = stored(folder);
		// Files compare by path, so only new names count.
		now.removeAll(before);
		return now;
	}
}
