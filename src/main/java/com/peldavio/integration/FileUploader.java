/*
 * Sends an HTTP POST whose multipart body is built from text fields and local files, and reads a
 * response body back into a string. uploadFile builds the parts, runs the request and returns the
 * raw response, or null on any exception. generateString is then called on that response to read
 * its entity.
 */
package com.peldavio.integration;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileUploader {
	public static final String LOG_TAG = FileUploader.class.getSimpleName();
	public static HttpResponse uploadFile(String[] textdata, String[] filedata, String serverURL) {
		HttpResponse response = null;
		try
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(serverURL);
			MultipartEntity reqEntity = new MultipartEntity();

			// both arrays hold name/value pairs
			if (textdata != null) {
				// Each even index holds a part name and the next odd index holds its value, so
				// {"key","v","image","d"} gives two parts. An odd-length array throws on the last
				// index, and the method returns null.
				for (int k = 0; k < textdata.length; k += 2) {
					reqEntity.addPart(textdata[k], new StringBody(textdata[k+1]));
				}
			}
			if (filedata != null) {
				for (int k = 0; k < filedata.length; k += 2) {
					// Each value is a path on the device.
					reqEntity.addPart(filedata[k], new FileBody(new File(filedata[k+1])));
				}
			}
			httpPost.setEntity(reqEntity);

			response = httpClient.execute(httpPost); 

			Log.d("httpPost", "Login form get: " + response.getStatusLine());
			if (reqEntity != null) {
				// The request entity is released after the request runs, and the response is
				// returned unread.
				reqEntity.consumeContent();
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "File uploading failed");
			response = null;
		}

		return response;
	}
	/**
	 * Appends a newline after every line it reads, so a non-empty body always ends in one. It
	 * returns null if the content cannot be obtained or read.
	 */
	public static String generateString(HttpResponse response) {

		InputStream in;
		try {
			in = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder str = new StringBuilder();
			String line = null;
			while((line = reader.readLine()) != null){
				str.append(line + "\n");
			}
			in.close();
			return str.toString();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}
}
