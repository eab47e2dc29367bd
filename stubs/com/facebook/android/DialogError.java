package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error of the sign-in dialog.
 */
public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public DialogError(String message, Throwable cause) {
		super(message, cause);
	}
}
