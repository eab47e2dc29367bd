/*
 * Posts a picture with a message to the user's Facebook wall. On creation it loads the image named
 * by an intent extra and calls beginLogin. beginLogin reuses a session saved in private
 * preferences, or else runs the authorization dialog and fetches the user's id and name with a
 * "/me" request. Posting first uploads the bitmap through ImgurUploader, then sends the returned
 * image URL and the typed message as a POST to the user's feed, finishing with RESULT_OK. The
 * controls stay disabled from beginLogin until a valid session is in place. Any failure opens a
 * retry dialog whose Yes restarts login and whose No cancels; the two nested listener bases turn
 * SDK callbacks into onSuccess or onFailure calls on the UI thread.
 */
package com.peldavio.fattybooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.peldavio.integration.ImgurUploader;
import com.peldavio.integration.ImgurUploader.ImgurResultToken;
import com.peldavio.integration.ImgurUploader.ImgurUploadListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class PostFacebookActivity extends BaseActivity {
	/**
	 * Parameter name that carries the uploaded image URL in the feed POST built by postToWall.
	 */
	static final String PARAMS_KEY_PICTURE = "picture";

	static final String PARAM_KEY_MESSAGE = "message";

	static final String USER_NAME = "user_name";

	static final String USER_ID = "user_id";

	/**
	 * Name of the private preferences file that holds the token, expiry, user id and user name;
	 * every session method reads or writes this same file.
	 */
	static final String KEY_FB = "facebook-session";

	/**
	 * Dialog ids passed to showDialog and removeDialog; each must be distinct and handled in
	 * onCreateDialog, or the super implementation is used instead.
	 */
	static final int DIALOG_RETRY = 3;

	static final int DIALOG_UPLOAD_PHOTO = 2;

	static final int DIALOG_CONNECT_FACEBOOK = 1;

	static final String TOKEN = "access_token";

	static final String EXPIRES = "expires_in";

	static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Permissions requested by authorize, which only runs when no valid saved session exists.
	 */
	static final String[] PERMISSIONS = new String[] { "publish_stream",
			"read_stream", "offline_access" };

	Button mBtnCancel;
	Button mBtnPost;
	EditText mEditMessage;
	TextView mTxtAccountName;
	Button mBtnCloseAccount;
	/**
	 * SDK client; beginLogin overwrites its token and expiry from preferences each time it runs.
	 */
	Facebook mFB;

	/**
	 * Filled from the "/me" response or from preferences; mUserId becomes part of the graph path
	 * in postToWall.
	 */
	String mUserName;
	String mUserId;
	Bitmap mBimapToPost;

	String mRetryMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.makeFullScreen(this);
		setContentView(R.layout.post_facebook);
		mFB = new Facebook();
		mUserId = null;
		mUserName = null;

		setupViews();

		intializeBitmap();

		// onCreate runs on the UI thread, so runOnUiThread runs beginLogin at once; it must come
		// after setupViews because beginLogin disables those views.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				beginLogin();
			}
		});

	}

	/**
	 * removeDialog is used everywhere in this class, so every showDialog call builds a fresh
	 * dialog here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alertDlg;

		if (id == DIALOG_UPLOAD_PHOTO) {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setIndeterminate(true);
			dlg.setTitle("Uploading");
			dlg.setMessage("Please wait for upload to complete");
			// Not cancelable, so only the request callbacks that call removeDialog can close it.
			dlg.setCancelable(false);
			alertDlg = dlg;
		} else if (id == DIALOG_CONNECT_FACEBOOK) {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setIndeterminate(true);
			dlg.setTitle("Facebook Connect");
			dlg.setMessage("Connecting to facebbok server");
			dlg.setCancelable(false);
			alertDlg = dlg;
		} else if (id == DIALOG_RETRY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Oops.. Something went wrong");
			builder.setMessage("An error has occured, would you like to retry?");
			builder.setPositiveButton("Yes", new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_RETRY);
					beginLogin();
				}
			});
			builder.setNegativeButton("No", new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_RETRY);
					onCancel();
				}
			});

			alertDlg = builder.create();
		} else {
			alertDlg = super.onCreateDialog(id);
		}
		return alertDlg;
	};

	void setupViews() {
		mEditMessage = (EditText) findViewById(R.id.edit_message);

		mEditMessage.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ret = false;
				// Only the keyboard's send action posts; returning false for other actions leaves
				// them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					onPost();
					ret = true;
				}
				return ret;
			}
		});

		mTxtAccountName = (TextView) findViewById(R.id.txt_account_name);
		mBtnCloseAccount = (Button) findViewById(R.id.btn_close_account);
		mBtnPost = (Button) findViewById(R.id.btn_post);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);

		mBtnCloseAccount.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onCancelAccount();
			}
		});
		mBtnPost.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onPost();
			}
		});
		mBtnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onCancel();
			}
		});
	}

	/**
	 * Called at the start of beginLogin; only waitForUserInput re-enables these controls, so they
	 * stay disabled until a valid session and account name are in place.
	 */
	void freezeUi() {
		mEditMessage.setEnabled(false);
		mBtnPost.setEnabled(false);
		mBtnCancel.setEnabled(false);
		mBtnCloseAccount.setEnabled(false);
	}

	void unfreezeUi() {

		mEditMessage.setEnabled(true);
		mBtnPost.setEnabled(true);
		mBtnCancel.setEnabled(true);
		mBtnCloseAccount.setEnabled(true);
	}

	void synchAccountName() {
		if (mUserName != null) {
			mTxtAccountName.setText(mUserName);
		} else {
			mTxtAccountName.setText("");
		}
	}

	/**
	 * Reads the image through Utils.readImage, using the file name passed in the launching intent.
	 */
	void intializeBitmap() {
		String pic = getIntent().getStringExtra(
				Utils.KEY_POST_BITMAP);
		mBimapToPost = Utils.readImage(this, pic);
	}

	/**
	 * commit writes synchronously and returns whether the write succeeded.
	 */
	boolean saveSession() {
		Editor edit = getSharedPreferences(KEY_FB, MODE_PRIVATE).edit();
		edit.putString(TOKEN, mFB.getAccessToken());
		edit.putLong(EXPIRES, mFB.getAccessExpires());
		return edit.commit();
	}

	boolean saveAdditionalInfo() {
		Editor edit = getSharedPreferences(KEY_FB, MODE_PRIVATE).edit();
		edit.putString(USER_ID, mUserId);
		edit.putString(USER_NAME, mUserName);
		return edit.commit();
	}

	/**
	 * Missing keys yield a null token and an expiry of 0. The name and id fields are overwritten
	 * even when the result is false, and that result is the SDK's own session validity check.
	 */
	boolean restoreSession() {
		SharedPreferences savedSession = getSharedPreferences(KEY_FB, MODE_PRIVATE);
		mFB.setAccessToken(savedSession.getString(TOKEN, null));
		mFB.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		mUserName = savedSession.getString(USER_NAME, null);
		mUserId = savedSession.getString(USER_ID, null);
		return mFB.isSessionValid();
	}

	/**
	 * Putting null for a key removes it from the preferences, so a later restoreSession falls back
	 * to the defaults and reports no valid session.
	 */
	boolean clearSession() {
		Editor edit = getSharedPreferences(KEY_FB, MODE_PRIVATE).edit();
		edit.putString(TOKEN, null);
		edit.putLong(EXPIRES, 0);
		edit.putString(USER_ID, null);
		edit.putString(USER_NAME, null);
		mUserId = null;
		mUserName = null;
		return edit.commit();
	}

	/**
	 * Either shows the saved account right away or starts the authorize, fetchUserId and
	 * waitForUserInput chain; any failure along the way ends in the retry dialog.
	 */
	public void beginLogin() {

		freezeUi();

		restoreSession();

		if (mFB.isSessionValid()) {
			synchAccountName();
			waitForUserInput();
		} else {
			// DialogListenerBase delivers these callbacks on the UI thread; cancelling the dialog
			// or any dialog error reaches onFailure.
			mFB.authorize(this, APP_ID, PERMISSIONS, new DialogListenerBase(
					this) {
				@Override
				public void onSuccess(Bundle values) {
					fetchUserId();
				};

				@Override
				public void onFailure(String reason) {
					onProcessFailure(reason);
				}
			});
		}
	}

	/**
	 * Requests the user's own profile so the id used in the feed path and the name shown on screen
	 * are known before posting is allowed.
	 */
	void fetchUserId() {
		showDialog(DIALOG_CONNECT_FACEBOOK);

		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFB);
		asyncRunner.request("/me", new RequestListenerBase(this) {

			@Override
			void onSuccess(String response) {
				try {
					JSONObject json = Util.parseJson(response);
					// optString returns an empty string, not null, when the key is absent.
					mUserId = json.optString("id");
					mUserName = json.optString("name");
					synchAccountName();
					// The session is stored only after "/me" succeeds, so a token saved here is
					// stored with the id and name fetched using it.
					saveSession();
					saveAdditionalInfo();
					waitForUserInput();
				} catch (JSONException e) {
					Log.e("facebook-stream", "JSON Error:" + e.getMessage());
					onProcessFailure(e.getMessage());
				} catch (FacebookError e) {
					Log.e("facebook-stream",
							"Facebook Error:" + e.getMessage());
					onProcessFailure(e.getMessage());
				} finally {
					// Runs on every path, including after onProcessFailure has opened the retry
					// dialog.
					removeDialog(DIALOG_CONNECT_FACEBOOK);
				}
			}

			@Override
			void onFailure(String reason) {
				removeDialog(DIALOG_CONNECT_FACEBOOK);
				onProcessFailure(reason);
			}

		});
	}

	void waitForUserInput() {
		unfreezeUi();
		mEditMessage.requestFocus();
	}

	/**
	 * The upload progress dialog shown here stays open through both stages, the image upload and
	 * then the wall post, and each failure branch removes it.
	 */
	void onPost() {
		showDialog(DIALOG_UPLOAD_PHOTO);
		ImgurUploader up = new ImgurUploader();
		up.upload(mBimapToPost, new ImgurUploadListener() {

			@Override
			public void onSuccess(final ImgurResultToken token) {
				final String imageUrl = token.originalImage;
				// Work is passed to the UI thread before postToWall reads the message field and
				// starts the graph request.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						postToWall(imageUrl);
					}
				});
			}

			@Override
			public void onFailure(final String cause) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						removeDialog(DIALOG_UPLOAD_PHOTO);
						onProcessFailure(cause);
					}
				});
			}
		});
	}

	/**
	 * For example, mUserId "123" gives the path "/123/feed", with the message and image URL as
	 * parameters.
	 */
	void postToWall(String imageUrl) {
		String message = mEditMessage.getText().toString();

		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFB);
		String graphPath = "/" + mUserId + "/feed";
		Bundle params = new Bundle();
		params.putString(PARAM_KEY_MESSAGE, message);
		params.putString(PARAMS_KEY_PICTURE, imageUrl);

		asyncRunner.request(graphPath, params, "POST",
				new RequestListenerBase(this) {

					@Override
					void onSuccess(String response) {
						// Closes the progress dialog opened in onPost and returns RESULT_OK to the
						// caller.
						removeDialog(DIALOG_UPLOAD_PHOTO);
						setResult(RESULT_OK);
						finish();
					}

					@Override
					void onFailure(String reason) {
						removeDialog(DIALOG_UPLOAD_PHOTO);
						onProcessFailure(reason);
					}

				});
	}

	void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Errors from logout are only printed; the stored session is cleared in any case. Because the
	 * token in preferences is now gone, beginLogin finds no valid session and opens the
	 * authorization dialog again.
	 */
	void onCancelAccount() {
		try {
			mFB.logout(this);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		clearSession();
		synchAccountName();
		beginLogin();
	}

	void onProcessFailure(String reason) {
		showDialog(DIALOG_RETRY);
	}

	// Forwards dialog callbacks to the UI thread as success or failure
	abstract static class DialogListenerBase implements DialogListener {

		/**
		 * Tag used for every log line in this listener.
		 */
		final String LOG_TAG = DialogListenerBase.class.getSimpleName();

		Activity mActivity;

		public DialogListenerBase(Activity act) {
			mActivity = act;
		}

		public abstract void onFailure(String reason);

		public abstract void onSuccess(Bundle values);

		/**
		 * A user cancel is reported as a failure, so the activity shows its retry dialog.
		 */
		@Override
		public void onCancel() {
			Log.e(LOG_TAG, "onCancel");
			onCallError("Session was canceled");
		}

		@Override
		public void onComplete(Bundle values) {
			// Copied into a final local so the anonymous Runnable can capture it.
			final Bundle vals = values;
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onSuccess(vals);
				}
			});
		}

		/**
		 * Each error callback funnels through here so that subclasses only implement onFailure,
		 * and always on the UI thread.
		 */
		private void onCallError(final String msg) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onFailure(msg);
				}
			});
		}

		@Override
		public void onError(DialogError e) {
			Log.e(LOG_TAG, "onError");
			onCallError("Dialog had an error");
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.e(LOG_TAG, "onFacebookError");
			onCallError("Faceboo server error");
		}

	}

	// Forwards request callbacks to the UI thread as success or failure
	abstract static class RequestListenerBase implements
			com.facebook.android.AsyncFacebookRunner.RequestListener {
		/**
		 * Tag used for every log line in this listener.
		 */
		final String LOG_TAG = RequestListenerBase.class.getSimpleName();

		Activity mActivity;

		public RequestListenerBase(Activity act) {
			mActivity = act;
		}

		abstract void onSuccess(String response);

		abstract void onFailure(String reason);

		/**
		 * Hook that runs on the thread delivering onComplete, before the result moves to the UI
		 * thread; it does nothing by default.
		 */
		public void onSuccessThread(String text) {
		};

		@Override
		public void onComplete(String response) {
			// onSuccessThread runs first, and onSuccess is then queued on the UI thread with the
			// same response text.
			onSuccessThread(response);
			final String res = response;
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onSuccess(res);
				}
			});
		}

		/**
		 * Every SDK error callback below ends here, so subclasses see one onFailure with a short
		 * message and never the exception.
		 */
		private void onCallError(final String msg) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					onFailure(msg);
				}
			});
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.e(LOG_TAG, "onFacebookError");
			onCallError("Facebook server error");
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e) {
			Log.e(LOG_TAG, "onFileNotFoundException");
			onCallError("File was not readable");
		}

		@Override
		public void onIOException(IOException e) {
			Log.e(LOG_TAG, "onIOException");
			onCallError("File was not readable");
		}

		@Override
		public void onMalformedURLException(MalformedURLException e) {
			Log.e(LOG_TAG, "onMalformedURLException");
			onCallError("Facebook server error");
		}

	}
}
