/*
 * Checks the result screen that shows a before/after pair: saving a new pair into the app's
 * numbered history, swapping the two pictures on a shake, and sending the after picture by email.
 * The pictures are told apart by width, 40 for the before and 64 for the after picture that
 * TestSupport writes.
 */
package com.peldavio.fattybooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewMorphActivityTest {

	@Test
	public void savesThePairKeepingTheFourNewestAndNumberingOnFromTheHighest() {
		Context app = RuntimeEnvironment.getApplication();
		// as on Android 7 and later, which refuse to make app files world-readable
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		Bitmap old = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Four saved pairs numbered with a gap, so numbering from the highest (10 gives 11) can be
		// told from numbering by count (which would give 5).
		for (int i : new int[] { 2, 3, 4, 10 }) {
			Utils.writeImage(app, "before_" + i + ".jpg", old);
			Utils.writeImage(app, "after_" + i + ".jpg", old);
		}
		// Not yet saved, so creating the screen stores the pair as number 11 and drops the oldest,
		// pair 2, leaving 3, 4, 10 and 11.
		TestSupport.resultScreen(false);

		// in the main screen's order: by number, before ahead of after
		FileManager history = new FileManager(app);
		history.refresh();
		// Numeric order puts 10 and 11 after 4; a plain string sort would put them ahead of 3.
		List<String> names = Arrays.asList("before_3.jpg", "after_3.jpg", "before_4.jpg", "after_4.jpg",
				"before_10.jpg", "after_10.jpg", "before_11.jpg", "after_11.jpg");
		for (int i = 0; i < names.size(); i++) {
			assertEquals(names.get(i), history.getFileName(i));
		}
		assertEquals(names.size(), history.getBitmaps().size());
		// The new after file holds the 64-pixel-wide after picture, not one of the 8 x 8 old ones.
		assertEquals(64, Utils.readImage(app, "after_11.jpg").getWidth());
	}

	/**
	 * Width of the bitmap the screen shows, which is enough to tell which picture of the pair it
	 * is.
	 */
	static int shownWidth(ViewMorphActivity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_view)).getDrawable()).getBitmap()
				.getWidth();
	}

	@Test
	public void shakingSwapsBeforeAndAfterOnceASecond() throws Exception {
		ActivityController<ViewMorphActivity> controller = TestSupport.resultScreen(true);
		ViewMorphActivity activity = controller.get();
		// The screen opens on the after picture.
		assertEquals(64, shownWidth(activity));
		// the screen comes back on a phone with an accelerometer
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// The accelerometer is added after the screen was created, so the screen is left and
		// brought back for it to find the sensor.
		controller.pause().stop().restart().start().resume();

		// 17.2 m/s^2, over 1.6 g (15.7)
		SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[] { 14f, 0f, 10f }).build();
		shadowOf(sensors).sendSensorEventToListeners(shake);
		assertEquals(40, shownWidth(activity));
		// A second shake at once changes nothing: swaps are at least a second apart.
		shadowOf(sensors).sendSensorEventToListeners(shake);
		assertEquals(40, shownWidth(activity));
		// A real sleep just past the one-second gap, after which the next shake swaps back.
		Thread.sleep(1001);
		shadowOf(sensors).sendSensorEventToListeners(shake);
		assertEquals(64, shownWidth(activity));

		// back from another screen, shaking still swaps
		controller.pause().stop().restart().start().resume();
		Thread.sleep(1001);
		shadowOf(sensors).sendSensorEventToListeners(shake);
		assertEquals(40, shownWidth(activity));
	}

	@Test
	public void emailNeedsAnSdCardAndSendsTheJpegAndBackOpensTheMainScreen() throws Exception {
		ViewMorphActivity activity = TestSupport.resultScreen(true).get();
		activity.findViewById(R.id.btn_gmail).performClick();
		// Without a mounted SD card the button only shows this toast and starts nothing.
		assertEquals(activity.getString(R.string.need_sd_send_email), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity.findViewById(R.id.btn_gmail).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent, whose stream is the picture written as a file on
		// external storage.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri jpeg = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(Utils.externalTempPath(ViewMorphActivity.EMAIl_TEMP_IMAGE), jpeg.getPath());
		// Decoding the sent file gives the 64-pixel after picture.
		assertEquals(64, BitmapFactory.decodeStream(new FileInputStream(jpeg.getPath())).getWidth());

		activity.findViewById(R.id.btn_back).performClick();
		assertEquals(MainScreenActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
