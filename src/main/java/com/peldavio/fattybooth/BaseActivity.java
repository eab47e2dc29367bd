/*
 * Base class for the app's screens. Each onCreate first registers the trace library's exception
 * handler with SERVER_URL, then runs the platform onCreate and logs a line.
 */
package com.peldavio.fattybooth;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.nullwire.trace.ExceptionHandler;

public class BaseActivity extends Activity {

	private static final String SERVER_URL = "http://staging.example/server.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ExceptionHandler.register(this, SERVER_URL);
		super.onCreate(savedInstanceState);
		Log.i("oncreate", "oncreate");
	}

	private static final int GO_HOME = 1;
	private static final int PREFERENCES = 2;


}
