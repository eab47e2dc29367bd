/*
 * Checks the main screen's grid of before and after tiles, its buttons, and its crash reporting.
 * With no saved history the grid shows placeholder pairs; clicking a tile opens ViewMorphActivity
 * on that pair and shows the side that was clicked. A second test plants an undecodable pair in
 * the files dir, and a third makes sure a crash trace written by the uncaught-exception handler
 * reaches the server when a later activity starts.
 */
package com.peldavio.fattybooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {

	@Test
	public void firstRunShowsPlaceholderPairsAndOpensThem() {
		MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.images_grid);
		// Four tiles make two placeholder pairs, before_0 with after_0 and before_1 with after_1.
		assertEquals(4, grid.getAdapter().getCount());

		// Position over 2 picks the pair and even or odd picks the side. So position 2 gives pair
		// 1, before side, and position 1 further down gives pair 0, after side.
		grid.performItemClick(null, 2, 2);
		Intent before = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewMorphActivity.class.getName(), before.getComponent().getClassName());
		assertEquals("before_1", before.getStringExtra(Utils.KEY_BEFORE_BITMAP));
		assertEquals("after_1", before.getStringExtra(Utils.KEY_AFTER_BITMAP));
		// This extra holds the key of the side to show, not a picture name.
		assertEquals(Utils.KEY_BEFORE_BITMAP, before.getStringExtra(Utils.KEY_VIEW_BITMAP));

		grid.performItemClick(null, 1, 1);
		Intent after = shadowOf(activity).getNextStartedActivity();
		assertEquals("before_0", after.getStringExtra(Utils.KEY_BEFORE_BITMAP));
		assertEquals("after_0", after.getStringExtra(Utils.KEY_AFTER_BITMAP));
		assertEquals(Utils.KEY_AFTER_BITMAP, after.getStringExtra(Utils.KEY_VIEW_BITMAP));

		activity.findViewById(R.id.btn_start).performClick();
		assertEquals(PickPictureActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.btn_help).performClick();
		// The about text is the first child of the dialog's custom frame. Its URL spans come in
		// text order, the web link first and the mail link second.
		TextView about = (TextView) ((FrameLayout) ShadowDialog.getLatestDialog()
				.findViewById(android.R.id.custom)).getChildAt(0);
		URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class);
		assertEquals("http://www.example.com", links[0].getURL());
		assertEquals("mailto:help@mail.example", links[1].getURL());
	}

	@Test
	public void undecodableHistoryPictureLeavesItsTileEmpty() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Two files written straight into the app's files dir form a history pair numbered 7 whose
		// bytes no decoder accepts.
		for (String name : new String[] { "before_7.jpg", "after_7.jpg" }) {
			try (FileOutputStream out = app.openFileOutput(name, 0)) {
				out.write("not a picture".getBytes());
			}
		}
		MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.images_grid);
		// Six tiles are the four placeholders plus the planted pair. getItem at position 5 is null
		// because its picture couldn't be decoded.
		assertEquals(6, grid.getAdapter().getCount());
		assertNull(grid.getAdapter().getItem(5));

		grid.performItemClick(null, 5, 5);
		Intent pair = shadowOf(activity).getNextStartedActivity();
		// Opening the broken pair still works and simply shows no picture.
		assertNull(Robolectric.buildActivity(ViewMorphActivity.class, pair).setup().get().mCurrentlyShowing);
	}

	@Test
	public void keptCrashTraceReachesTheServerWhenAnActivityStarts() throws Exception {
		TestSupport.startServer();
		final Throwable[] passedOn = new Throwable[1];
		// The test's handler is installed before the activity starts, so the app's handler, set
		// during setup, sees it as the previous handler. The next assertion proves the exception
		// was handed on to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
		MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		// nanoTime makes the message unique, so a trace left by an earlier run can't satisfy the
		// final check.
		String crash = "crash " + System.nanoTime();
		Exception e = new IllegalStateException(crash);
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		assertEquals(e, passedOn[0]);
		final File trace = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"))[0];

		// Starting another activity is what sends the kept trace. The file is deleted once it is
		// sent, and only after that are the server's stored crash files searched for the message.
		Robolectric.buildActivity(PickPictureActivity.class).setup();
		TestSupport.await(() -> !trace.exists());
		boolean received = false;
		for (File f : TestSupport.stored("crash")) {
			received |= new String(Files.readAllBytes(f.toPath())).contains(crash);
		}
		assertTrue(received);
	}
}
