/*
 * Tests how a picture reaches the marker screen, with faces drawn by picture() as the input. A
 * gallery picture with a face must be handed on at 320 x 470 with a face rect over the skin, and
 * the markers must start at fixed fractions of that rect. A blank picture leads to a confirm
 * dialog. The camera path needs external storage and must turn a sideways EXIF-tagged JPEG upright
 * before detection, and a missing file shows a toast. browse, awaitStarted and handedOn replay the
 * gallery answer and check the handover to PickFeaturePointsActivity.
 */
package com.peldavio.fattybooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.peldavio.fattybooth.view.PickFeatureView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickPictureActivityTest {

	/** A picture with a 200 px wide face drawn upright with its centre at (cx, cy). */
	static Bitmap picture(int width, int height, float cx, float cy, boolean face) {
		// The background is blue-grey, with red 90, so it never passes the skin test below.
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(Color.rgb(90, 110, 140));
		if (face) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			c.translate(cx, cy);
			p.setColor(Color.rgb(40, 30, 20));
			// Dark hair sits behind the upper face. Drawing it first lets the skin oval, 200 px
			// wide and 250 px tall, cover its lower part.
			c.drawOval(new RectF(-110, -150, 110, 60), p);
			p.setColor(Color.rgb(230, 180, 150));
			c.drawOval(new RectF(-100, -110, 100, 140), p);
			p.setColor(Color.rgb(50, 35, 25));
			c.drawRect(-75, -45, -25, -35, p);
			c.drawRect(25, -45, 75, -35, p);
			// dark eyes: white eyeballs on a light ground hide the face from the cascade
			p.setColor(Color.rgb(60, 40, 30));
			c.drawOval(new RectF(-72, -26, -28, -4), p);
			c.drawOval(new RectF(28, -26, 72, -4), p);
			p.setColor(Color.rgb(190, 140, 110));
			c.drawRect(-8, -10, 8, 40, p);
			c.drawOval(new RectF(-20, 30, 20, 50), p);
			p.setColor(Color.rgb(150, 50, 50));
			c.drawOval(new RectF(-40, 70, 40, 90), p);
		}
		return bmp;
	}

	static File write(Bitmap bmp, File file) throws IOException {
		// Creates the parent folders, which a path such as the external temp file may not have
		// yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	static PickPictureActivity start() {
		return Robolectric.buildActivity(PickPictureActivity.class).setup().get();
	}

	/** Browses as the user would and hands the gallery's answer back. */
	static void browse(PickPictureActivity activity, Uri picked) {
		activity.findViewById(R.id.btn_browse).performClick();
		// Checks that Browse asks the gallery, by ACTION_PICK on external images, with the
		// BROWSE_PICTURE request code.
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		assertEquals(PickPictureActivity.BROWSE_PICTURE, pick.requestCode);
		// The same start also shows up in the plain started-activity queue. Taking it out here
		// leaves only what the picture leads to for awaitStarted.
		shadowOf(activity).getNextStartedActivity();
		// The answer carries the picked file's Uri as its data, the way a gallery returns a pick.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}

	static Intent awaitStarted(PickPictureActivity activity) {
		// The picture is decoded and searched for a face after receiveResult returns, so the test
		// polls until the next activity has been started.
		TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PickFeaturePointsActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	static Bitmap handedOn(Intent next) {
		assertEquals(PickPictureActivity.FEATURE_SELECTION_IMAGE, next.getStringExtra(Utils.KEY_BEFORE_BITMAP));
		Bitmap bmp = Utils.readImage(RuntimeEnvironment.getApplication(), PickPictureActivity.FEATURE_SELECTION_IMAGE);
		// Whatever the source size was, 480 x 640 here or a sideways camera picture, the picture
		// handed on is 320 x 470.
		assertEquals(320, bmp.getWidth());
		assertEquals(470, bmp.getHeight());
		return bmp;
	}

	@Test
	public void galleryFaceIsFoundAndMarkersStartOnIt() throws IOException {
		File file = write(picture(480, 640, 240, 300, true), new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg"));
		PickPictureActivity activity = start();
		browse(activity, Uri.fromFile(file));
		Intent next = awaitStarted(activity);
		Bitmap bmp = handedOn(next);

		// The face rect comes as left, top, right and bottom in the handed-on picture's pixels.
		int[] r = next.getIntArrayExtra(Utils.KEY_FACE_RECT);
		assertNotNull(r);
		Rect face = new Rect(r[0], r[1], r[2], r[3]);
		assertTrue(face.toString(), new Rect(0, 0, 320, 470).contains(face));
		// The face is scaled to IDEAL_RECT_WIDTH, and the assertion allows 2 px either way.
		assertEquals(PickPictureActivity.IDEAL_RECT_WIDTH, face.width(), 2);
		// the box sits on the face in the picture handed on: skin across its middle
		for (int x : new int[] {face.left + face.width() / 5, face.centerX(), face.right - face.width() / 5}) {
			// Skin is drawn as (230, 180, 150), which passes with red 230 and 230 > 150 + 50. The
			// hair, with red 40, and the background, with red 90, fail.
			int skin = bmp.getPixel(x, face.centerY());
			assertTrue(x + ": " + Integer.toHexString(skin), Color.red(skin) > 170 && Color.red(skin) > Color.blue(skin) + 50);
		}

		PickFeaturePointsActivity pick = Robolectric.buildActivity(PickFeaturePointsActivity.class, next).setup().get();
		PickFeatureView view = (PickFeatureView) pick.findViewById(R.id.feature_picker);
		float w = face.width(), h = face.height();
		// The eyes start a quarter and three quarters across the rect on its centre line. The
		// mouth starts at the middle of the bottom edge and the chin 0.3 of the height below that.
		// For example, a rect from (100, 100) to (220, 240) gives eyes at (130, 170) and (190,
		// 170), the mouth at (160, 240) and the chin at (160, 282).
		assertEquals(new PointF(face.left + w / 4, face.centerY()), view.getPtLEye());
		assertEquals(new PointF(face.left + w * 3 / 4, face.centerY()), view.getPtREye());
		assertEquals(new PointF(face.centerX(), face.bottom), view.getPtMouth());
		assertEquals(new PointF(face.centerX(), face.bottom + 0.3f * h), view.getPtChin());
	}

	@Test
	public void blankPictureAsksYesGoesOnNoDropsIt() throws IOException {
		// With face false, no face is drawn and the centre arguments are ignored.
		File file = write(picture(480, 640, 0, 0, false), new File(RuntimeEnvironment.getApplication().getCacheDir(), "blank.jpg"));
		PickPictureActivity activity = start();

		browse(activity, Uri.fromFile(file));
		AlertDialog dialog = awaitNoFaceDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the dialog button posted before the started
		// activity is checked.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PickFeaturePointsActivity.class.getName(), next.getComponent().getClassName());
		// Going on without a face sends no face rect, but the picture is still handed on at 320 x
		// 470.
		assertNull(next.getIntArrayExtra(Utils.KEY_FACE_RECT));
		handedOn(next);

		browse(activity, Uri.fromFile(file));
		dialog = awaitNoFaceDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After No, the dialog is gone and nothing is started.
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	static AlertDialog awaitNoFaceDialog() {
		TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No face was detected, are you sure you want to proceed?",
				shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void cameraNeedsSdCardAndItsSidewaysPictureComesOutUpright() throws IOException {
		PickPictureActivity activity = start();
		activity.findViewById(R.id.btn_camera).performClick();
		// Before the storage is mounted, the camera button only shows this toast.
		assertEquals("Can't start camera without SD Card", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestSupport.clickAsOnOldAndroid(activity.findViewById(R.id.btn_camera));
		IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(PickPictureActivity.CAMERA_PICTURE, capture.requestCode);
		shadowOf(activity).getNextStartedActivity();
		File temp = new File(Utils.externalTempPath(PickPictureActivity.CAMERA_TEMP_IMAGE));
		// The camera is told to write into the external temp file, and this file is read back
		// after the result.
		assertEquals(Uri.fromFile(temp), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// the camera writes a landscape JPEG holding the face on its side, EXIF saying "turn 90"
		Bitmap upright = picture(480, 640, 240, 300, true);
		Bitmap sideways = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(sideways);
		// rotate(-90) maps a canvas point (x, y) to (y, -x). The 480 x 640 upright picture drawn
		// at x = -480 therefore fills the 640 x 480 bitmap, with its top edge along the left side.
		c.rotate(-90);
		c.drawBitmap(upright, -480, 0, null);
		write(sideways, temp);
		ExifInterface exif = new ExifInterface(temp.getPath());
		// EXIF orientation 6 asks for the picture to be turned 90 degrees clockwise, which undoes
		// the rotation above.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		// The result intent is empty because the picture is taken from the temp file given in
		// EXTRA_OUTPUT.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

		Intent next = awaitStarted(activity);
		handedOn(next);
		// The face drawn on its side is found, which means detection ran on the turned picture.
		assertNotNull(next.getIntArrayExtra(Utils.KEY_FACE_RECT));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(temp)) {
			BitmapFactory.decodeStream(in, null, bounds);
		}
		// Reading only the bounds shows the temp file was rewritten upright, 480 x 640 where the
		// camera wrote 640 x 480.
		assertEquals(480, bounds.outWidth);
		assertEquals(640, bounds.outHeight);
	}

	@Test
	public void unreadablePictureGivesTheToast() {
		PickPictureActivity activity = start();
		// The file doesn't exist, so reading it fails and the toast is the only result.
		browse(activity, Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg")));
		TestSupport.await(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oops! Something went wrong"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
