/*
 * A TwitPicException subclass with no added state, so callers distinguish it by type alone.
 */
package com.peldavio.integration.twitpic.exception;

public class InvalidUsernameOrPasswordException extends TwitPicException {

	private static final long serialVersionUID = 1L;

}
