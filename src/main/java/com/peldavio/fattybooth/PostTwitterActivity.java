/*
 * Posts a picture and a message to Twitter through TwitPicUploader, using a username and password
 * kept in private preferences. The image file is found from a name passed in the launching intent,
 * and start runs 500 ms after onCreate to restore any saved credentials. When credentials are
 * held, syncUI hides the username and password fields and shows the account name. onPost reads and
 * checks the fields only when no credentials are held; credentials are saved only after a
 * successful upload. An auth error clears them and shows the fields again, while other failures
 * open a retry dialog whose Yes clears the credentials and restarts.
 */
package com.peldavio.fattybooth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.peldavio.integration.TwitPicUploader;
import com.peldavio.integration.TwitPicUploader.TwitPicUploadListener;
import com.peldavio.integration.twitpic.TwitPicResponse;

import java.io.File;

public class PostTwitterActivity extends BaseActivity {

	static final String USERNAME = "username";
	static final String PASSWORD = "password";
	/**
	 * Name of the private preferences file holding the username and password.
	 */
	static final String KEY_TWITTER = "twitter_auth";

	/**
	 * Dialog ids handled by onCreateDialog; dismissDialog is used here, so each dialog is built
	 * once and reused.
	 */
	static final int DIALOG_POSTING = 1;
	static final int DIALOG_RETRY = 2;

	Button mBtnCancel;
	Button mBtnPost;
	EditText mEditMessage;
	TextView mTxtAccountName;
	Button mBtnCloseAccount;

	EditText mEditUserName;
	EditText mEditPassWord;
	/**
	 * Created on the UI thread in onCreate, so the runnables it posts run on that thread.
	 */
	Handler mStartHandler;
	/**
	 * A null value means no credentials are held; syncUI and onPost both depend on this.
	 */
	String mUsername;
	String mPassword;

	File mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.makeFullScreen(this);
		setContentView(R.layout.post_twitter);

		setupViews();
		mStartHandler = new Handler();

		mUsername = null;
		mPassword = null;
		syncUI();
		initializeBitmap();
		// Delays start by 500 ms after the views, UI state and image file are set up.
		mStartHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				start();
			}

		}, 500);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alertDlg;

		if (id == DIALOG_POSTING) {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setTitle("Twitter-ing");
			dlg.setMessage("Sending your picture to twitter");
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			alertDlg = dlg;
		} else if (id == DIALOG_RETRY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Oops.. Something went wrong");
			builder.setMessage("An error has occured, would you like to retry?");
			builder.setPositiveButton("Yes", new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_RETRY);
					// Clears both stored and in-memory credentials, so syncUI shows the fields
					// again and the user must re-enter them.
					clearSession();
					syncUI();
					start();
				}
			});
			builder.setNegativeButton("No", new Dialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_RETRY);
					onCancel();
				}
			});

			alertDlg = builder.create();
		} else {
			alertDlg = super.onCreateDialog(id);
		}
		return alertDlg;
	};

	void initializeBitmap() {
		String fileName = getIntent().getStringExtra(
				Utils.KEY_POST_BITMAP);
		// Only resolves the name to a path in the app's private files directory; the file is not
		// opened here.
		mImage = getFileStreamPath(fileName);
	}

	/**
	 * Only the post and cancel buttons are toggled; the credential fields and the close-account
	 * button are left as they are.
	 */
	void freezeUi() {
		mBtnPost.setEnabled(false);
		mBtnCancel.setEnabled(false);
	}

	void unfreezeUi() {
		mBtnPost.setEnabled(true);
		mBtnCancel.setEnabled(true);
	}

	void setupViews() {
		mEditMessage = (EditText) findViewById(R.id.edit_message);
		mEditMessage.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean ret = false;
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
		mEditUserName = (EditText) findViewById(R.id.edit_username);
		mEditPassWord = (EditText) findViewById(R.id.edit_password);

		mBtnPost.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onPost();
			}
		});

		mBtnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCancel();
			}
		});

		mBtnCloseAccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCloseAccount();
			}
		});
	}

	boolean saveSession() {
		Editor edit = getSharedPreferences(KEY_TWITTER, MODE_PRIVATE).edit();
		edit.putString(USERNAME, mUsername);
		edit.putString(PASSWORD, mPassword);
		return edit.commit();
	}

	/**
	 * Returns true only when both values are present, but it assigns both fields either way.
	 */
	boolean restoreSession() {
		SharedPreferences savedSession = getSharedPreferences(KEY_TWITTER, MODE_PRIVATE);
		mUsername = savedSession.getString(USERNAME, null);
		mPassword = savedSession.getString(PASSWORD, null);
		return (mUsername != null && mPassword != null);
	}

	boolean clearSession() {
		Editor edit = getSharedPreferences(KEY_TWITTER, MODE_PRIVATE).edit();
		// A null value removes the key, so restoreSession then returns false.
		edit.putString(USERNAME, null);
		edit.putString(PASSWORD, null);
		mUsername = null;
		mPassword = null;
		return edit.commit();
	}

	void syncUI() {
		if (mUsername == null) {
			mEditUserName.setVisibility(View.VISIBLE);
			mEditPassWord.setVisibility(View.VISIBLE);
			mTxtAccountName.setText("");
		} else {
			mEditUserName.setVisibility(View.GONE);
			mEditPassWord.setVisibility(View.GONE);
			mTxtAccountName.setText(mUsername);
		}
	}

	/**
	 * Whether or not credentials were restored, they are not checked until the next upload tries
	 * them.
	 */
	public void start() {
		if (!restoreSession()) {
			waitForInput();
		} else {
			// just restore not really auth
			syncUI();// update ui
			waitForInput();
		}
	}

	void waitForInput() {

	}

	void onPost() {
		// Example: with both fields empty, both errors are set and focus ends on the username
		// field, because it is checked last. Both values are reset to null and nothing is
		// uploaded.
		if (mUsername == null || mPassword == null) {
			mUsername = mEditUserName.getText().toString();
			mPassword = mEditPassWord.getText().toString();
			boolean showError = false;

			if (mPassword.equals("")) {
				mEditPassWord.setError("Must type a password");
				mEditPassWord.requestFocus();
				showError = true;
			}

			if (mUsername.equals("")) {
				mEditUserName.setError("Must type a username");
				mEditUserName.requestFocus();
				showError = true;
			}

			if (showError) {
				// Reset to null so the next onPost reads the fields again instead of keeping
				// partial values.
				mUsername = null;
				mPassword = null;
				return;
			}
		}

		TwitPicUploader upload = new TwitPicUploader();
		String message = mEditMessage.getText().toString();

		showDialog(DIALOG_POSTING);
		upload.upload(mUsername, mPassword, message, mImage,
				new TwitPicUploadListener() {

					@Override
					public void onSuccess(TwitPicResponse token) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dismissDialog(DIALOG_POSTING);
								// Saved only after the upload succeeds, so credentials that fail
								// are never stored.
								saveSession();
								setResult(RESULT_OK);
								finish();
							}
						});
					}

					@Override
					public void onFailure(String msg) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dismissDialog(DIALOG_POSTING);
								onProcessFailure();
							}
						});
					}

					@Override
					public void onAuthError() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dismissDialog(DIALOG_POSTING);
								// On an auth error the credentials are cleared and the fields
								// shown again, with an error on the username field; no retry
								// dialog appears.
								clearSession();
								syncUI();
								mEditUserName
										.setError("Wrong username/password combination");
								mEditUserName.requestFocus();
							}
						});
					}
				});
	}

	void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Only forgets the credentials locally and shows the fields again; no network call is made.
	 */
	void onCloseAccount() {
		clearSession();
		syncUI();
	}

	void onProcessFailure() {
		showDialog(DIALOG_RETRY);
	}
}
