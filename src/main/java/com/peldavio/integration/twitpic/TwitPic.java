/*
 * Uploads a picture to TwitPic with a message and turns TwitPic's XML reply into a TwitPicResponse
 * or an exception. setUsername and setPassword are meant to be called before uploadAndPost, which
 * sends the stored credentials as form fields on every call. The reply text goes to parseResponse.
 * There a status of ok yields the first mediaid and mediaurl values, and any other status is
 * mapped through the err element's code to a TwitPicException subclass.
 */
package com.peldavio.integration.twitpic;

import com.peldavio.integration.FileUploader;
import com.peldavio.integration.twitpic.exception.ImageNotFoundException;
import com.peldavio.integration.twitpic.exception.ImageTooLargeException;
import com.peldavio.integration.twitpic.exception.InvalidImageTypeException;
import com.peldavio.integration.twitpic.exception.InvalidUsernameOrPasswordException;
import com.peldavio.integration.twitpic.exception.TwitPicException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.w3c.dom.Element;

/**
 * Posts a picture and a message through TwitPic's uploadAndPost API
 */
public class TwitPic {

	public static final String UPLOAD_AND_POST_URL = "http://twitpic.com/api/uploadAndPost";

	/**
	 * Stays null until its setter runs; uploadAndPost sends whatever it holds.
	 */
	String mUsername;
	String mPassword;

	public void setUsername(String username) {
		mUsername = username;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	/**
	 * The first array holds name, value pairs of form fields; the second names the file part media
	 * and gives the picture's absolute path. A null response becomes an IOException, and any other
	 * response has its body read as text and parsed.
	 */
	public TwitPicResponse uploadAndPost(File picture, String message) throws IOException, TwitPicException {
		HttpResponse response = FileUploader.uploadFile(
				new String[] { "username", mUsername, "password", mPassword, "message", message },
				new String[] { "media", picture.getAbsolutePath() }, UPLOAD_AND_POST_URL);
		if (response == null) {
			throw new IOException("no answer from TwitPic");
		}
		return parseResponse(FileUploader.generateString(response));
	}

	/**
	 * Reads TwitPic's XML reply: status ok gives the media, fail the exception of its error code
	 */
	static TwitPicResponse parseResponse(String xml) throws IOException, TwitPicException {
		Element rsp;
		try {
			rsp = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		} catch (Exception e) {
			// Any parser or encoding failure ends up here as a plain IOException. Callers can
			// therefore tell an unreadable reply from TwitPic's own refusals, which come as
			// TwitPicException.
			throw new IOException("unreadable TwitPic reply");
		}
		if ("ok".equals(rsp.getAttribute("status"))) {
			return new TwitPicResponse(text(rsp, "mediaid"), text(rsp, "mediaurl"));
		}
		// Only the first err element below the root counts. Without one, the code is 0; a code
		// attribute that isn't a number makes parseInt throw NumberFormatException out of this
		// method.
		Element err = (Element) rsp.getElementsByTagName("err").item(0);
		int code = err == null ? 0 : Integer.parseInt(err.getAttribute("code"));
		// Four known codes get their own exception type, and every other code gets the generic
		// TwitPicException.
		switch (code) {
		case TwitPicException.ERROR_INVALID_USER_OR_PASS:
			throw new InvalidUsernameOrPasswordException();
		case TwitPicException.ERROR_IMAGE_NOT_FOUND:
			throw new ImageNotFoundException();
		case TwitPicException.ERROR_INVALID_IMAGE_TYPE:
			throw new InvalidImageTypeException();
		case TwitPicException.ERROR_IMAGE_TOO_LARGE:
			throw new ImageTooLargeException();
		default:
			throw new TwitPicException();
		}
	}

	/**
	 * Searches all descendants and takes the first match. If the tag is absent, item(0) is null
	 * and getTextContent throws NullPointerException.
	 */
	static String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent();
	}
}
