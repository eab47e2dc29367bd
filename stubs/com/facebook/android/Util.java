package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's helpers: HTTP to Graph and reading its answers.
 */
public final class Util {

	/** The parameters form-encoded. */
	static String encodeUrl(Bundle params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(params.getString(key), "UTF-8"));
		}
		return sb.toString();
	}

	/** Sends a GET with the parameters in the query, or a POST with them in the body; the answer, an error's too. */
	static String openUrl(String url, String method, Bundle params) throws IOException {
		boolean get = "GET".equals(method);
		HttpURLConnection conn = (HttpURLConnection) new URL(get ? url + "?" + encodeUrl(params) : url)
				.openConnection();
		if (!get) {
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(encodeUrl(params).getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}

	/** The answer as JSON; a Graph error throws FacebookError. */
	public static JSONObject parseJson(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
