package com.peldavio.fattybooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PostTwitterActivityTest {
	/**
	 * The error the screen shows on the username field when the server refuses the account; the
	 * first test waits for this exact text.
	 */
	static final String WRONG = "Wrong username/password combination";
	/**
	 * Set before each test by openFromViewMorph; visit() builds the posting screen from it.
	 */
	Intent mPostIntent;

	@Before
	public void openFromViewMorph() {
		TestSupport.startServer();
		ViewMorphActivity viewMorph = TestSupport.resultScreen(true).get();
		viewMorph.findViewById(R.id.btn_twitter).performClick();
		// Under Robolectric the click only records the started intent, so it is taken here and
		// each test builds the screen from it.
		mPostIntent = shadowOf(viewMorph).getNextStartedActivity();
		assertEquals(PostTwitterActivity.class.getName(), mPostIntent.getComponent().getClassName());
	}

	PostTwitterActivity visit() {
		PostTwitterActivity post = Robolectric.buildActivity(PostTwitterActivity.class, mPostIntent).setup().get();
		// Runs main-looper work that falls due within 600 ms of the looper's clock, so posted
		// startup work has run before the test touches the views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return post;
	}

	static EditText field(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	static SharedPreferences credentials() {
		// Mode 0 is MODE_PRIVATE; this is the preferences file the activity keeps the account in,
		// read back for the assertions.
		return RuntimeEnvironment.getApplication().getSharedPreferences(PostTwitterActivity.KEY_TWITTER, 0);
	}

	@Test
	public void flagsEmptyFieldsAndWrongPasswordThenPosts() throws Exception {
		PostTwitterActivity post = visit();
		EditText user = field(post, R.id.edit_username);
		EditText password = field(post, R.id.edit_password);
		post.findViewById(R.id.btn_post).performClick();
		assertNotNull(user.getError());
		assertNotNull(password.getError());
		// No dialog means the empty fields stopped the post before anything was sent.
		assertNull("nothing sent", ShadowDialog.getLatestDialog());

		user.setText(TestSupport.TWITPIC_USER);
		password.setText("wrong");
		field(post, R.id.edit_message).setText("Fat me");
		post.findViewById(R.id.btn_post).performClick();
		// The refusal comes back from a background request, so the main looper is run until the
		// error appears, failing after 20 s.
		TestSupport.await(() -> WRONG.equals(String.valueOf(user.getError())));

		// Taken before the good post so that added() counts only the files this post stores.
		Set<File> stored = TestSupport.stored("twitpic");
		password.setText(TestSupport.TWITPIC_PASSWORD);
		post.findViewById(R.id.btn_post).performClick();
		TestSupport.await(post::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());

		Set<File> added = TestSupport.added(stored, "twitpic");
		// The server stores two files per accepted post: the media under a .jpg name and a .txt of
		// user and message.
		assertEquals(2, added.size());
		for (File file : added) {
			byte[] data = Files.readAllBytes(file.toPath());
			if (file.getName().endsWith(".jpg")) {
				// The upload is the after picture's bytes unchanged, a PNG file that the server
				// stores under a .jpg name.
				assertArrayEquals(Files.readAllBytes(post.getFileStreamPath("shown_after.png").toPath()), data);
			} else {
				assertEquals(TestSupport.TWITPIC_USER + "\nFat me", new String(data, "UTF-8"));
			}
		}
		assertEquals(TestSupport.TWITPIC_USER, credentials().getString(PostTwitterActivity.USERNAME, null));
		assertEquals(TestSupport.TWITPIC_PASSWORD, credentials().getString(PostTwitterActivity.PASSWORD, null));
	}

	@Test
	public void nextVisitRestoresCredentialsAndCloseAccountForgetsThem() {
		// commit() writes at once, so the activity finds the account when it is created.
		credentials().edit().putString(PostTwitterActivity.USERNAME, TestSupport.TWITPIC_USER)
				.putString(PostTwitterActivity.PASSWORD, TestSupport.TWITPIC_PASSWORD).commit();
		PostTwitterActivity post = visit();
		TextView name = (TextView) post.findViewById(R.id.txt_account_name);
		assertEquals(View.GONE, field(post, R.id.edit_username).getVisibility());
		assertEquals(View.GONE, field(post, R.id.edit_password).getVisibility());
		assertEquals(TestSupport.TWITPIC_USER, name.getText().toString());

		// Closing the account shows the fields again and clears both the shown name and the kept
		// credentials.
		post.findViewById(R.id.btn_close_account).performClick();
		assertEquals(View.VISIBLE, field(post, R.id.edit_username).getVisibility());
		assertEquals("", name.getText().toString());
		assertNull(credentials().getString(PostTwitterActivity.USERNAME, null));
		assertNull(credentials().getString(PostTwitterActivity.PASSWORD, null));
	}
}
