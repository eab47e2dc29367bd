/*
 * Uploads a picture file with a message to TwitPic on a new background thread and reports the
 * outcome through TwitPicUploadListener. Each call sets the given credentials on one shared
 * TwitPic client, then calls uploadAndPost. I/O errors and TwitPicException subtypes are routed to
 * different callbacks.
 */
package com.peldavio.integration;

import android.util.Log;

import com.peldavio.integration.twitpic.TwitPic;
import com.peldavio.integration.twitpic.TwitPicResponse;
import com.peldavio.integration.twitpic.exception.InvalidUsernameOrPasswordException;
import com.peldavio.integration.twitpic.exception.TwitPicException;

import java.io.File;
import java.io.IOException;

public class TwitPicUploader {
	public static final String LOG_TAG = TwitPicUploader.class.getSimpleName();
	/**
	 * This is one client per uploader, so the credentials set by an upload stay on it for later
	 * calls.
	 */
	TwitPic mTwitPic = new TwitPic();
	public void upload(final String username, final String password, final String message, final File picture, final TwitPicUploadListener listener){
		new Thread(new Runnable(){
			@Override
			public void run() {
				mTwitPic.setUsername(username);
				mTwitPic.setPassword(password);
				try {
					TwitPicResponse response = mTwitPic.uploadAndPost(picture, message);
					listener.onSuccess(response);
				} catch (IOException e) {
					Log.e(LOG_TAG, "error: " + e.getClass().getCanonicalName());
					listener.onFailure("TWitPic server error");
				} catch (TwitPicException e) {
					Log.e(LOG_TAG, "error: " + e.getClass().getCanonicalName());
					// Only the invalid credentials subtype reaches onAuthError. Every other
					// TwitPicException ends in onFailure.
					if(e instanceof InvalidUsernameOrPasswordException){
						listener.onAuthError();
					} else {
						listener.onFailure("Wrong Username/password combination");
					}
				}

			}
		}).start();

	}

	public static interface TwitPicUploadListener {

		public void onAuthError();

		public void onSuccess(TwitPicResponse response);

		public void onFailure(String message);

	}

}
