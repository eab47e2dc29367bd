/*
 * Checks that TwitPic.parseResponse turns each failure code of a TwitPic answer into its own
 * exception class.
 */
package com.peldavio.integration.twitpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.peldavio.integration.twitpic.exception.ImageNotFoundException;
import com.peldavio.integration.twitpic.exception.ImageTooLargeException;
import com.peldavio.integration.twitpic.exception.InvalidImageTypeException;
import com.peldavio.integration.twitpic.exception.InvalidUsernameOrPasswordException;
import com.peldavio.integration.twitpic.exception.TwitPicException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwitPicTest {

	@Test
	public void eachErrorCodeGivesItsException() throws Exception {
		// Codes 1001 to 1004 each have their own exception; 1005 has none and falls to the base
		// TwitPicException.
		Object[][] table = {
				{ 1001, InvalidUsernameOrPasswordException.class },
				{ 1002, ImageNotFoundException.class },
				{ 1003, InvalidImageTypeException.class },
				{ 1004, ImageTooLargeException.class },
				{ 1005, TwitPicException.class } };
		for (Object[] row : table) {
			try {
				TwitPic.parseResponse("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp stat=\"fail\">\n<err code=\""
						+ row[0] + "\" msg=\"error\" />\n</rsp>\n");
				fail("no exception for " + row[0]);
			} catch (TwitPicException e) {
				// Compares exact classes, so a subclass thrown for 1005, or the wrong subclass for
				// another code, fails.
				assertEquals("code " + row[0], row[1], e.getClass());
			}
		}
	}
}
