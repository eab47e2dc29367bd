/*
 * Uploads a bitmap to an image-hosting API and reports the parsed result through a callback.
 * upload compresses the bitmap to JPEG and Base64-encodes it in memory. It then posts the image
 * with the API key as text fields through FileUploader, and turns the reply's rsp.image JSON
 * object into an ImgurResultToken. All work runs on a new thread, and the listener is called on
 * that thread, not the caller's.
 */
package com.peldavio.integration;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.james.mime4j.codec.Base64OutputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class ImgurUploader {

	public static final String LOG_TAG = ImgurUploader.class.getSimpleName();
	public static final String IMGUR_API_KEY = "YOUR_IMGUR_API_KEY";
	public static final String SERVER_ENDPOINT = "http://imgur.com/api/upload.json";

	public static final String PARAM_KEY = "key";
	public static final String PARAM_IMAGE = "image";
	
	/**
	 * Holds the seven strings read from the reply's image object. A field missing from the reply
	 * becomes the empty string, as optString returns.
	 */
	public static class ImgurResultToken {

		public String imageHash;
		public String deleteHash;
		public String originalImage;
		public String largeThumbnail;
		public String smallThumbnail;
		public String imgurPage;
		public String deletePage;

		public ImgurResultToken(String imageHash, String deleteHash, String originalImage,
				String largeThumbnail, String smallThumbnail, String imgurPage,
				String deletePage) {

			this.imageHash = imageHash;
			this.deleteHash = deleteHash;
			this.originalImage = originalImage;
			this.largeThumbnail = largeThumbnail;
			this.smallThumbnail = smallThumbnail;
			this.imgurPage = imgurPage;
			this.deletePage = deletePage;
		}

	}

	/**
	 * onFailure always receives the same fixed message, whatever the cause.
	 */
	public interface ImgurUploadListener {

		void onSuccess(ImgurResultToken token);

		void onFailure(String message);

	}
	public void upload(final Bitmap bmp, final ImgurUploadListener listener){
		new Thread(new Runnable(){
			@Override
			public void run() {
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Base64OutputStream b64os = new Base64OutputStream(baos);
				// JPEG quality is 90 of 100. The bytes pass through the Base64 stream, so baos
				// ends up holding Base64 text, not raw JPEG.
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, b64os);
				try {
					// flushes the last bytes of the JPEG
					b64os.close();
				} catch (IOException e) {
					listener.onFailure("image upload error");
					return;
				}
				// The image goes as a Base64 text field rather than a file part, so the file array
				// is null.
				HttpResponse response = FileUploader.uploadFile(new String[]{PARAM_KEY, IMGUR_API_KEY, PARAM_IMAGE, baos.toString()}, null, SERVER_ENDPOINT);
				if(response == null){
					listener.onFailure("image upload error");
					return;
				}
				String jsonResults = FileUploader.generateString(response);
				
	            try {
					JSONObject json = new JSONObject(jsonResults);
					// The expected shape is {"rsp":{"image":{...}}}. A missing rsp or image object
					// throws JSONException, which is reported as a failure.
					JSONObject rsp = json.getJSONObject("rsp");
					JSONObject image = rsp.getJSONObject("image");
					ImgurResultToken token = new ImgurResultToken(
					        image.optString("image_hash"),
					        image.optString("delete_hash"), 
					        image.optString("original_image"),
					        image.optString("large_thumbnail"), 
					        image.optString("small_thumbnail"), 
					        image.optString("imgur_page"), 
					        image.optString("delete_page"));
					listener.onSuccess(token);
				} catch (JSONException e) {
					Log.e(LOG_TAG + ".onSuccess", e.getMessage());
					listener.onFailure("image upload error");
				}
	            
			}

		}).start();

	}


}
