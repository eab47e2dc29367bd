/*
 * Runs each Graph request on a new thread and calls the listener there; a Graph error or a
 * non-JSON answer goes to an error callback, never to onComplete.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

/**
 * Stand-in for the Facebook SDK's runner: each Graph request on a thread of its own, reported to
 * the listener from there.
 */
public class AsyncFacebookRunner {

	public interface RequestListener {

		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onFacebookError(FacebookError e);
	}

	final Facebook mFb;

	public AsyncFacebookRunner(Facebook fb) {
		mFb = fb;
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String response = mFb.request(graphPath, parameters, httpMethod);
					Util.parseJson(response);
					listener.onComplete(response);
				} catch (FacebookError e) {
					listener.onFacebookError(e);
				} catch (JSONException e) {
					listener.onIOException(new IOException("not a Graph answer", e));
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e);
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}.start();
	}
}
