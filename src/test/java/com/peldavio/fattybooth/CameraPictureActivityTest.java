/*
 * Drives the camera path end to end under Robolectric. The pick screen's camera button starts a
 * capture intent, and the test checks that this intent resolves to CameraPictureActivity before
 * starting that activity with it. The CameraView's surface callbacks are called by hand, and a red
 * 64 x 48 JPEG made by the test replaces the frame the camera would deliver. After the shutter
 * button and a successful focus, the frame must be in the external temp file and the activity must
 * finish with RESULT_OK.
 */
package com.peldavio.fattybooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.Button;

import com.peldavio.fattybooth.view.CameraView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraPictureActivityTest {

	@Test
	public void servesTheCaptureRequestOfTheCameraButton() throws Exception {
		// The camera button on the pick screen refuses to start without mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PickPictureActivity pick = Robolectric.buildActivity(PickPictureActivity.class).setup().get();
		TestSupport.clickAsOnOldAndroid(pick.findViewById(R.id.btn_camera));
		Intent capture = shadowOf(pick).getNextStartedActivityForResult().intent;
		// The capture intent is implicit, so this checks that the app's manifest offers
		// CameraPictureActivity for it.
		assertEquals(CameraPictureActivity.class.getName(),
				pick.getPackageManager().resolveActivity(capture, 0).activityInfo.name);

		capture.setClassName(pick, CameraPictureActivity.class.getName());
		CameraPictureActivity activity = Robolectric.buildActivity(CameraPictureActivity.class, capture)
				.setup().get();
		final CameraView camView = (CameraView) activity.findViewById(R.id.camera_view);
		// surfaceCreated comes before surfaceChanged, the order the platform uses. The size passed
		// is 470 x 320.
		camView.surfaceCreated(camView.getHolder());
		camView.surfaceChanged(camView.getHolder(), 0, 470, 320);

		// Robolectric's camera hands an empty frame: the test gives a real one
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The camera's own data is ignored, and the test's JPEG is handed to the activity instead.
		camView.setPictureCallback((data, camera) -> activity.onPictureTaken(jpeg.toByteArray(), camera));

		((Button) activity.findViewById(R.id.take_pic_button)).performClick();
		// the camera reports focus; the picture is taken then
		camView.onAutoFocus(true, null);

		Bitmap written = BitmapFactory.decodeStream(
				new FileInputStream(Utils.externalTempPath(PickPictureActivity.CAMERA_TEMP_IMAGE)));
		// A width of 64 shows that the file written is the test's frame.
		assertEquals(64, written.getWidth());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
