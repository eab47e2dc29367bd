package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's session. Sign-in shows no dialog: Graph's stand-in grants the
 * app a session at once.
 */
public class Facebook {

	public static final String GRAPH_BASE_URL = "http://graph.facebook.com/";
	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	public interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	String mAccessToken = null;
	long mAccessExpires = 0;

	/** Asks Graph for a session on a thread of its own and reports it to the listener. */
	public void authorize(Activity activity, final String applicationId, final String[] permissions,
			final DialogListener listener) {
		new Thread() {
			@Override
			public void run() {
				Bundle params = new Bundle();
				params.putString("client_id", applicationId);
				params.putString("scope", android.text.TextUtils.join(",", permissions));
				try {
					JSONObject json = Util.parseJson(Util.openUrl(GRAPH_BASE_URL + "oauth/access_token",
							"GET", params));
					Bundle values = new Bundle();
					values.putString(TOKEN, json.getString(TOKEN));
					values.putString(EXPIRES, json.getString(EXPIRES));
					setAccessToken(values.getString(TOKEN));
					setAccessExpires(System.currentTimeMillis() + Long.parseLong(values.getString(EXPIRES)) * 1000);
					listener.onComplete(values);
				} catch (FacebookError e) {
					listener.onFacebookError(e);
				} catch (JSONException | IOException e) {
					listener.onError(new DialogError("no session granted", e));
				}
			}
		}.start();
	}

	/** A Graph request with the session's token; the answer as Graph gives it. */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		parameters.putString(TOKEN, getAccessToken());
		return Util.openUrl(GRAPH_BASE_URL + graphPath.replaceFirst("^/", ""), httpMethod, parameters);
	}

	/** Ends the session here. */
	public void logout(Context context) throws MalformedURLException, IOException {
		setAccessToken(null);
		setAccessExpires(0);
	}

	public boolean isSessionValid() {
		return getAccessToken() != null
				&& (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
