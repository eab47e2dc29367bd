package com.peldavio.fattybooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {

	@Test
	public void firstRunShowsPlaceholderPairsAndOpensThem() {
		MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.images_grid);
		assertEquals(4, grid.getAdapter().getCount());

		grid.performItemClick(null, 2, 2);
		Intent before = shadowOf(activity).getNextStartedActivity();
		assertEquals(ViewMorphActivity.class.getName(), before.getComponent().getClassName());
		assertEquals("before_1", before.getStringExtra(Utils.KEY_BEFORE_BITMAP));
		assertEquals("after_1", before.getStringExtra(Utils.KEY_AFTER_BITMAP));
		assertEquals(Utils.KEY_BEFORE_BITMAP, before.getStringExtra(Utils.KEY_VIEW_BITMAP));

		grid.performItemClick(null, 1, 1);
		Intent after = shadowOf(activity).getNextStartedActivity();
		assertEquals("before_0", after.getStringExtra(Utils.KEY_BEFORE_BITMAP));
		assertEquals("after_0", after.getStringExtra(Utils.KEY_AFTER_BITMAP));
		assertEquals(Utils.KEY_AFTER_BITMAP, after.getStringExtra(Utils.KEY_VIEW_BITMAP));

		activity.findViewById(R.id.btn_start).performClick();
		assertEquals(PickPictureActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
