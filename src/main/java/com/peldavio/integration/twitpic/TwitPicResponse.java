package com.peldavio.integration.twitpic;

/**
 * What TwitPic answers for a posted picture
 */
public class TwitPicResponse {

	/**
	 * Both fields come from the text of the ok reply's mediaid and mediaurl.
	 */
	public String mediaId;
	public String mediaUrl;

	public TwitPicResponse(String mediaId, String mediaUrl) {
		this.mediaId = mediaId;
		this.mediaUrl = mediaUrl;
	}

}
