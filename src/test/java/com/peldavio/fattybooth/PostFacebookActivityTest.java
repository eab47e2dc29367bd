/*
 * Tests posting the morphed picture to a Facebook wall. Before each test, the test server is
 * started, the result screen is opened, its Facebook button is clicked, and the started intent is
 * kept so each test can open the post screen from it. The tests sign in and post, then check the
 * uploaded JPEG and the wall text. They also restore a saved session and sign in again after
 * closing the account, and they expect a retry dialog when the wall post or the profile fetch is
 * refused.
 */
package com.peldavio.fattybooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostFacebookActivityTest {
	ViewMorphActivity mViewMorph;
	Intent mPostIntent;

	@Before
	public void openFromViewMorph() {
		TestSupport.startServer();
		mViewMorph = TestSupport.resultScreen(true).get();
		mViewMorph.findViewById(R.id.btn_facebook).performClick();
		mPostIntent = shadowOf(mViewMorph).getNextStartedActivity();
		assertEquals(PostFacebookActivity.class.getName(), mPostIntent.getComponent().getClassName());
	}

	PostFacebookActivity visit() {
		return Robolectric.buildActivity(PostFacebookActivity.class, mPostIntent).setup().get();
	}

	static String accountName(Activity activity) {
		return ((TextView) activity.findViewById(R.id.txt_account_name)).getText().toString();
	}

	static SharedPreferences session() {
		// The session lives in the private shared preferences named KEY_FB, where it survives from
		// one visit to the next.
		return RuntimeEnvironment.getApplication().getSharedPreferences(PostFacebookActivity.KEY_FB, 0);
	}

	@Test
	public void signsInAndPostsPictureAndMessageToTheWall() throws Exception {
		PostFacebookActivity post = visit();
		// Sign-in runs in the background and is over once the account name shows.
		TestSupport.await(() -> TestSupport.FACEBOOK_NAME.equals(accountName(post)));
		// These snapshots of the server's stored files let added return only what this post
		// uploads.
		Set<File> images = TestSupport.stored("imgur");
		Set<File> feed = TestSupport.stored("feed");

		((EditText) post.findViewById(R.id.edit_message)).setText("Look at me");
		post.findViewById(R.id.btn_post).performClick();
		TestSupport.await(post::isFinishing);

		File image = TestSupport.added(images, "imgur").iterator().next();
		byte[] jpeg = Files.readAllBytes(image.toPath());
		// A JPEG ends with the FF D9 marker, so the uploaded file is complete.
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xd9 }, Arrays.copyOfRange(jpeg, jpeg.length - 2, jpeg.length));
		Bitmap uploaded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(64, uploaded.getWidth());
		assertEquals(48, uploaded.getHeight());
		String wall = new String(Files.readAllBytes(TestSupport.added(feed, "feed").iterator().next().toPath()), "UTF-8");
		// The wall post carries the message and a picture link built from the name the uploaded
		// image was stored under.
		assertEquals("message=Look at me\npicture=http://imgur.com/" + image.getName() + "\n", wall);
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

		// Passing RESULT_OK back to the result screen shows its success toast.
		shadowOf(mViewMorph).receiveResult(mPostIntent, Activity.RESULT_OK, null);
		assertEquals(mViewMorph.getString(R.string.post_fb_sucess), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedSessionIsRestoredAndCloseAccountSignsInAgain() {
		PostFacebookActivity first = visit();
		TestSupport.await(() -> TestSupport.FACEBOOK_NAME.equals(accountName(first)));
		String token = session().getString(PostFacebookActivity.TOKEN, null);
		assertNotNull("session saved", token);

		// With a saved session, Post is enabled and the name is shown at once, without waiting for
		// a sign-in.
		PostFacebookActivity next = visit();
		assertTrue(next.findViewById(R.id.btn_post).isEnabled());
		assertEquals(TestSupport.FACEBOOK_NAME, accountName(next));

		next.findViewById(R.id.btn_close_account).performClick();
		// Closing the account clears the shown name and the saved user name right away. A new
		// sign-in then starts by itself and saves a new token.
		assertEquals("", accountName(next));
		assertEquals(null, session().getString(PostFacebookActivity.USER_NAME, null));
		TestSupport.await(() -> TestSupport.FACEBOOK_NAME.equals(accountName(next)));
		assertNotNull(session().getString(PostFacebookActivity.TOKEN, null));
		assertNotEquals(token, session().getString(PostFacebookActivity.TOKEN, null));
	}

	@Test
	public void wallPostRefusedByGraphOffersRetry() {
		// a saved session whose token Graph no longer knows: the stand-in refuses the wall post
		session().edit().putString(PostFacebookActivity.TOKEN, "revoked")
				.putLong(PostFacebookActivity.EXPIRES, System.currentTimeMillis() + 3600000)
				.putString(PostFacebookActivity.USER_ID, "100000001").commit();
		// The saved expiry lies 3,600,000 ms, one hour, ahead, so the screen opens with that
		// session and Post is clicked straight away.
		PostFacebookActivity post = visit();
		post.findViewById(R.id.btn_post).performClick();
		AlertDialog retry = awaitRetry();
		assertEquals("Yes", retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	static AlertDialog awaitRetry() {
		// The wait matches on the title, so a different dialog that happens to be the latest one
		// doesn't end it.
		TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Oops.. Something went wrong".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void profileRefusedAfterSignInOffersRetryThatSignsInAgain() throws Exception {
		// Only create runs here, so the token can be replaced before start and resume trigger the
		// profile fetch.
		ActivityController<PostFacebookActivity> controller = Robolectric.buildActivity(PostFacebookActivity.class,
				mPostIntent).create();
		PostFacebookActivity post = controller.get();
		// Graph drops the new session before the profile is fetched
		while (post.mFB.getAccessToken() == null) {
			Thread.sleep(10);
		}
		post.mFB.setAccessToken("revoked");
		controller.start().resume().visible();
		AlertDialog retry = awaitRetry();
		// The refusal closes the connect dialog and clears the saved token.
		assertNull(shadowOf(post).getDialogById(PostFacebookActivity.DIALOG_CONNECT_FACEBOOK));
		assertNull(session().getString(PostFacebookActivity.TOKEN, null));

		// Yes on the retry dialog signs in again, which ends once the account name shows.
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.await(() -> TestSupport.FACEBOOK_NAME.equals(accountName(post)));
	}
}
