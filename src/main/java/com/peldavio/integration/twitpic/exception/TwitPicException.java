/*
 * A checked base exception whose four subclasses add no state.
 */
package com.peldavio.integration.twitpic.exception;

/**
 *
 * Exception to capture errors from the TwitPic api
 *
 */
public class TwitPicException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The codes run consecutively from 1001 to 1004, and their names match the four subclasses.
	 */
	public static final int ERROR_INVALID_USER_OR_PASS = 1001;
	public static final int ERROR_IMAGE_NOT_FOUND      = 1002;
	public static final int ERROR_INVALID_IMAGE_TYPE   = 1003;
	public static final int ERROR_IMAGE_TOO_LARGE      = 1004;

}
