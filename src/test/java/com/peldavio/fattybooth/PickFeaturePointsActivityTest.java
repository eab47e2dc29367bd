/*
 * Tests the marker screen on a 320 x 470 gradient picture. In that picture red grows from left to
 * right, so any sideways shift of pixels changes the red value. One test drags the right-eye
 * marker and checks the top bar's animations, the new position, and that the position survives
 * recreation. The other presses Next and compares the morphed picture with the source: the left
 * jaw must change while the corners stay put, and moving the chin marker down must move the lowest
 * changed row down too.
 */
package com.peldavio.fattybooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.peldavio.fattybooth.view.PickFeatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PickFeaturePointsActivityTest {

	/** Starts the markers screen on a display-sized picture, as PickPictureActivity does. */
	ActivityController<PickFeaturePointsActivity> start() {
		// The size matches the picture PickPictureActivity hands on, so the markers start where
		// they would for a real picture without a detected face.
		Bitmap picture = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 470; y++) {
			for (int x = 0; x < 320; x++) {
				picture.setPixel(x, y, Color.rgb(x * 255 / 320, y * 255 / 470, 128));
			}
		}
		// The picture is saved under the name PickPictureActivity uses, and the intent names it as
		// the before picture, just as that activity passes it on.
		Utils.writeImage(RuntimeEnvironment.getApplication(), PickPictureActivity.FEATURE_SELECTION_IMAGE, picture);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickFeaturePointsActivity.class);
		intent.putExtra(Utils.KEY_BEFORE_BITMAP, PickPictureActivity.FEATURE_SELECTION_IMAGE);
		return Robolectric.buildActivity(PickFeaturePointsActivity.class, intent).setup();
	}

	static void touch(View view, int action, float x, float y) {
		// The event's down time is 0 and only the event time is current.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	static void drag(View view, PointF from, float dx, float dy) {
		// The touch lands 3 px right of and 2 px above the marker, so it picks the nearest marker
		// without hitting it exactly.
		touch(view, MotionEvent.ACTION_DOWN, from.x + 3, from.y - 2);
		touch(view, MotionEvent.ACTION_MOVE, from.x + 3 + dx, from.y - 2 + dy);
		touch(view, MotionEvent.ACTION_UP, from.x + 3 + dx, from.y - 2 + dy);
	}

	@Test
	public void touchDragsTheNearestMarkerAndTheMarkersSurviveRecreation() {
		ActivityController<PickFeaturePointsActivity> controller = start();
		PickFeaturePointsActivity activity = controller.get();
		PickFeatureView picker = (PickFeatureView) activity.findViewById(R.id.feature_picker);
		PointF rEye = picker.getPtREye();
		PointF lEye = new PointF(picker.getPtLEye().x, picker.getPtLEye().y);
		// This is the starting right eye on a 320 x 470 picture: the centre (160, 235) plus 50 px
		// to the right. rEye is the view's own object, so later asserts on it see the drag.
		assertEquals(new PointF(210, 235), rEye);

		// Touching down near the right eye slides the top bar up and shows the picker's first
		// child.
		touch(picker, MotionEvent.ACTION_DOWN, 213, 233);
		assertSame(activity.mAnimSlideUp, activity.findViewById(R.id.top_bar).getAnimation());
		assertEquals(View.VISIBLE, picker.getChildAt(0).getVisibility());
		// The finger moves by (10, 5), from (213, 233) to (223, 238), and the eye moves by the
		// same amount, from (210, 235) to (220, 240). The marker follows the finger's movement and
		// does not jump to the finger itself.
		touch(picker, MotionEvent.ACTION_MOVE, 223, 238);
		touch(picker, MotionEvent.ACTION_UP, 223, 238);
		assertSame(activity.mAnimSlideDown, activity.findViewById(R.id.top_bar).getAnimation());
		assertEquals(new PointF(220, 240), rEye);
		assertEquals(lEye, picker.getPtLEye());

		// recreate destroys the activity and builds a new one, so the dragged position has to come
		// back through saved state.
		PickFeatureView restored = (PickFeatureView) controller.recreate().get().findViewById(R.id.feature_picker);
		assertEquals(new PointF(220, 240), restored.getPtREye());
	}

	/** Next morphs the picture and opens the result on the pair; the morphed picture. */
	static Bitmap fatten(PickFeaturePointsActivity activity) {
		activity.findViewById(R.id.btn_next).performClick();
		// The morph finishes after the click returns, so the test waits until the next activity
		// has been started.
		TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewMorphActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(PickPictureActivity.FEATURE_SELECTION_IMAGE, result.getStringExtra(Utils.KEY_BEFORE_BITMAP));
		return Utils.readImage(activity, result.getStringExtra(Utils.KEY_AFTER_BITMAP), Utils.nonLeak888Options);
	}

	/** The lowest row in which the morph changed the picture. */
	static int lowestChange(Bitmap source, Bitmap morphed) {
		// The result is -1 when no pixel differs. Otherwise it is the largest y of any pixel whose
		// red changed by more than 8.
		int lowest = -1;
		for (int y = 0; y < source.getHeight(); y++) {
			for (int x = 0; x < source.getWidth(); x++) {
				if (Math.abs(Color.red(source.getPixel(x, y)) - Color.red(morphed.getPixel(x, y))) > 8) {
					lowest = y;
				}
			}
		}
		return lowest;
	}

	@Test
	public void nextWidensTheJawWhereTheChinMarkerIs() {
		PickFeaturePointsActivity activity = start().get();
		Bitmap source = Utils.readImage(activity, PickPictureActivity.FEATURE_SELECTION_IMAGE, Utils.nonLeak888Options);
		Bitmap morphed = fatten(activity);
		// the left jaw moves out: what was further right shows there; the corners stay
		assertTrue(Color.red(morphed.getPixel(65, 320)) - Color.red(source.getPixel(65, 320)) > 5);
		// The map fades to nothing at its edge, so the corners far from the face come through
		// exactly unchanged.
		assertEquals(source.getPixel(5, 5), morphed.getPixel(5, 5));
		assertEquals(source.getPixel(314, 5), morphed.getPixel(314, 5));
		int lowest = lowestChange(source, morphed);

		PickFeatureView picker = (PickFeatureView) activity.findViewById(R.id.feature_picker);
		// Dragging the chin 20 px down shifts the corrective matrix, and with it the warped area.
		// The lowest changed row then has to move more than 10 rows down.
		drag(picker, picker.getPtChin(), 0, 20);
		assertTrue(lowestChange(source, fatten(activity)) > lowest + 10);
	}
}
