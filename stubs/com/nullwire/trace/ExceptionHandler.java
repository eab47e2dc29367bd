/*
 * Writes each uncaught exception's trace to a timestamped .stacktrace file, then passes it on to
 * the previous handler. register installs it only when the default handler isn't one already, and
 * on a new thread posts each kept trace with the package name, deleting it only on HTTP 200.
 */
package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the crash-report library: keeps the stack trace of an uncaught exception in the
 * app's files, and sends the kept traces to the server when registered.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	static final String LOG_TAG = ExceptionHandler.class.getSimpleName();
	static final String SUFFIX = ".stacktrace";

	final File mDir;
	final Thread.UncaughtExceptionHandler mPrevious;

	ExceptionHandler(File dir, Thread.UncaughtExceptionHandler previous) {
		mDir = dir;
		mPrevious = previous;
	}

	/**
	 * Installs the handler once, then sends the kept traces to url off the calling thread.
	 */
	public static void register(Context context, final String url) {
		final File dir = context.getFilesDir();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof ExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(dir, current));
		}
		final String packageName = context.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				File[] traces = dir.listFiles();
				for (int i = 0; traces != null && i < traces.length; i++) {
					if (traces[i].getName().endsWith(SUFFIX) && send(traces[i], packageName, url)) {
						traces[i].delete();
					}
				}
			}
		}).start();
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			OutputStream out = new FileOutputStream(new File(mDir, System.currentTimeMillis() + SUFFIX));
			PrintStream print = new PrintStream(out);
			ex.printStackTrace(print);
			print.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "could not keep the trace", e);
		}
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, ex);
		}
	}

	static boolean send(File trace, String packageName, String url) {
		try {
			InputStream in = new FileInputStream(trace);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				text.write(buf, 0, n);
			}
			in.close();
			byte[] form = ("package_name=" + URLEncoder.encode(packageName, "UTF-8") + "&stacktrace="
					+ URLEncoder.encode(text.toString("UTF-8"), "UTF-8")).getBytes("UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.getOutputStream().write(form);
			int status = conn.getResponseCode();
			conn.disconnect();
			return status == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			Log.e(LOG_TAG, "could not send " + trace.getName(), e);
			return false;
		}
	}
}
