/*
 * Lets the user pick a photo from the gallery or take one with the camera, finds a face in it and
 * turns it into a display-sized bitmap for the feature-point screen. onActivityResult resolves the
 * image Uri, rotating camera shots by their EXIF angle in droidCameraHack. It then starts a
 * background thread that runs doDetection, which decodes a small copy for the native detector.
 * doDetection posts its result back to the UI thread, which crops the source around the face or
 * asks whether to go on without one. The ratios and crop offsets fields carry numbers from
 * detection to cropping to the face rectangle mapping, so cropForDetection must run before
 * cropForFeatureSelection.
 */
package com.peldavio.fattybooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.siprop.opencv.OpenCV;

public class PickPictureActivity extends BaseActivity {
	/**
	 * Passed to initFaceDetection; if loading it fails, detection is skipped and the user gets the
	 * no-face prompt.
	 */
	private static final String CASCADE_PATH = "/data/data/com.peldavio.fattybooth/lib/libhaar.so";

	private static final String LOG_TAG = PickPictureActivity.class.getSimpleName();

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	public final static int BROWSE_PICTURE = 1;
    public final static int CAMERA_PICTURE = 2;
    /**
     * Managed dialog ids for showDialog and onCreateDialog; they share values with the request
     * codes but live in a separate id space.
     */
    public final static int DIALOG_FACE_DETECTION = 1;
    public final static int DIALOG_FACE_NOT_FOUND = 2;

    /**
     * Name of the external temp file the camera is told to write to; droidCameraHack overwrites
     * the same file with the rotated image.
     */
    public final static String CAMERA_TEMP_IMAGE = "fattybooth_cam_temp.jpg";
    /**
     * File name the cropped bitmap is saved under and handed to the next activity as an extra.
     */
    public final static String FEATURE_SELECTION_IMAGE = "feature_selection_image.png";
    /**
     * Target face width in pixels in the selection bitmap, used to pick the scale in
     * cropForFeatureSelection.
     */
    public final static int IDEAL_RECT_WIDTH = 200;

    /**
     * Upper bound, in pixels, for the longer side of the bitmap given to the detector.
     */
    public final static int LARGEST_DETECTOR_DIM = 250;
    
    BrowseClickListener mBrowseClickListener;
    CameraClickListener mCameraClickListener;
    
    /**
     * Display size is set once in onCreate; the source size is filled in from a bounds-only decode
     * in cropForDetection.
     */
    int mDisplayWidth, mDisplayHeight, mSourceBmpWidth, mSourceBmpHeight;

    // a ratio of 0.5 means the bitmap is 50% as wide
    float mRatioForDetection, mRatioForSelection;
    // this represents the final detected face rectangle based on the selected
    // final bitmap used in the face selection screen
    Rect mFaceRect;
    // where the display-sized crop starts in the scaled image
    int mSampleLeft, mSampleTop;

    Bitmap mCurrentDebugBitmap;
    
    /**
     * Progress dialog shown while detection runs on the background thread; it is removed with
     * removeDialog rather than dismissed, so it is built fresh each time.
     */
    static class FaceDetectDialog extends Dialog {
        public FaceDetectDialog(Context context) {
            super(context);
        }
        
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            

            setContentView(R.layout.detection_dlg);
            setTitle("Face Detection");
            // stays up until detection finishes
            setCancelable(false);
       }
    }

    /**
     * Unchecked so it can leave droidCameraHack and cropForDetection without a throws clause;
     * doDetection catches it and shows a toast instead.
     */
    static class CropImageNotFoundException extends RuntimeException {
        public CropImageNotFoundException(String text) {
            super(text);
        }
    }
    
    /**
     * Holds the activity and runs doDetection; onCreate builds one instance, and every picked
     * image starts a new Thread around that same instance.
     */
    static class RunFaceDetect implements Runnable {
        final PickPictureActivity mActivity;
        
        public RunFaceDetect(PickPictureActivity activity) {
            mActivity = activity;
        }
        
        public void run()
        {
            mActivity.doDetection();
        }
    }
    
    Thread mFaceDetectorThread;
    RunFaceDetect mFaceDetector;
    Uri mSourceImageUri;
    OpenCV mOpenCV;

    
    /**
     * Opens the gallery picker; the chosen Uri comes back through onActivityResult under
     * BROWSE_PICTURE.
     */
    class BrowseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, BROWSE_PICTURE);
        }
    }
        
    /**
     * Starts the camera only when external storage is available, since the capture is written to a
     * file there.
     */
    class CameraClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (!Utils.checkExternalStorage()) {
                Toast toast = Toast.makeText(PickPictureActivity.this, "Can't start camera without SD Card", Toast.LENGTH_LONG);
                toast.show();
            } else {
                // camera stuff
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);	
                // Asks the camera app to save the full picture into the temp file, which
                // onActivityResult falls back to when the result intent carries no Uri.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Utils.externalTempPath(CAMERA_TEMP_IMAGE))));	
                startActivityForResult(intent, CAMERA_PICTURE);
            }
       }
    }
    
    static {
        // Catches Throwable rather than Exception so errors raised while loading or checking the
        // EXIF wrapper also count as not available, instead of failing the class load.
        boolean exif_found;
        try {
            ExifWrapper.checkAvailable();
            exif_found = true;
        } catch (Throwable t) {
            exif_found = false;
        }
        HAS_EXIF = exif_found;
    }
    
    /**
     * Declared after the static block that assigns it; it has no initializer of its own, so the
     * value set there stays.
     */
    static boolean HAS_EXIF;

    /**
     * Returns a Uri to an upright image: for a nonzero EXIF angle it decodes, rotates and rewrites
     * the picture into the camera temp file and returns that file; otherwise, or if rotation
     * yields null, it returns the Uri it was given.
     */
    Uri droidCameraHack(Uri src_uri) {
        int angle = 0;
        Uri final_uri;

        // Without EXIF support the angle stays 0 and the source Uri is returned unchanged.
        if (HAS_EXIF) {
            String imageFilePath = src_uri.getPath();

            ExifWrapper exif = new ExifWrapper(imageFilePath);
            angle = exif.getAngle();
        }

        try {
            if (angle != 0) {
                int sample_size = 1;
                
                // check the size of the image first so very large pictures
                // get sampled down before rotating
                BitmapFactory.Options opts = Utils.decodeBoundsOptions;
                InputStream is = getContentResolver().openInputStream(src_uri);
                BitmapFactory.decodeStream(is, null, opts);
                is.close();

                int max_width = opts.outWidth;
                int max_height = opts.outHeight;
                // Either side over 2000 px halves both; for example a 2592x1944 shot decodes at
                // about 1296x972 before rotation.
                if ((max_width > 2000) || (max_height > 2000)) {
                    // cut the size in half
                    sample_size = 2;
                }

                // Each pixel in RGB_565 takes two bytes against four for ARGB_8888, keeping the
                // decode and rotated copy smaller.
                BitmapFactory.Options read_opts = new BitmapFactory.Options();
                read_opts.inSampleSize = sample_size;
                read_opts.inPreferredConfig = Bitmap.Config.RGB_565;
                read_opts.inScaled = false;
                // ability to clean up any scrap RAM needed for reading and rotating
                read_opts.inPurgeable = true;

                is = getContentResolver().openInputStream(src_uri);
                Bitmap bmp = BitmapFactory.decodeStream(is, null, read_opts);
                is.close();

                // The decoded bitmap is passed straight to rotate; a null result falls through to
                // the toast below and keeps the unrotated Uri.
                Bitmap rotatedBmp = Utils.rotate(bmp, angle);
                
                if (rotatedBmp != null) {
                	Utils.writeImagExternal(
                		rotatedBmp,
        	            Utils.externalTempPath(CAMERA_TEMP_IMAGE)
                	);
                	rotatedBmp.recycle();	
                    // Points at the file just written, which replaces the camera's own capture at
                    // the same path.
                    final_uri = Uri.fromFile(new File(Utils.externalTempPath(CAMERA_TEMP_IMAGE)));
                } else {
                    Toast.makeText(
                        this,
                        "You might have to rotate your camera to take this picture",
                        Toast.LENGTH_LONG 
                    ).show();
                    final_uri = src_uri;
                }

            } else {
                final_uri = src_uri;
            }
        } catch (FileNotFoundException e) {
            // Both stream failures are rethrown as the unchecked CropImageNotFoundException with
            // the Uri in the message.
            throw new CropImageNotFoundException("crop image FileNotFoundException found exception uri was: " + src_uri.toString());
        } catch (IOException e) {
            throw new CropImageNotFoundException("crop image IOException found exception uri was: " + src_uri.toString());
        }
        return final_uri;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    Utils.makeFullScreen(this);
	    setContentView(R.layout.pick_picture);

        mCameraClickListener = new CameraClickListener();
        mBrowseClickListener = new BrowseClickListener();
        
    	Button btnCamera = (Button)findViewById(R.id.btn_camera);
    	btnCamera.setOnClickListener(mCameraClickListener);

    	Button btnBrowse = (Button)findViewById(R.id.btn_browse);
    	btnBrowse.setOnClickListener(mBrowseClickListener);
    	
    	// need this for face selection cropping
    	Display disp = getWindowManager().getDefaultDisplay();
    	// Display size is the size of the final crop in cropForFeatureSelection and of the bitmap
    	// handed on.
    	mDisplayWidth = disp.getWidth();
    	mDisplayHeight = disp.getHeight();
    	
    	// Reused for every picked image; each result starts a new Thread around it.
    	mFaceDetector = new RunFaceDetect(this);
    	mSourceImageUri = null;
    	mOpenCV = new OpenCV();
        mFaceRect = null;
	}

	/**
	 * Resolves the returned image to a Uri and, only when one is found, stores it in
	 * mSourceImageUri and starts detection on a new thread.
	 */
	@Override
	protected void onActivityResult
	    ( int requestCode
	    , int resultCode
	    , Intent data
	    )
	{
	    // Stays null for a cancelled pick or capture, which skips detection below.
	    Uri src_uri = null;
		switch (requestCode) {
	        case BROWSE_PICTURE:
	    	    if (resultCode == Activity.RESULT_OK) {
		            // The gallery puts the picked image's content Uri in the result intent.
		            src_uri = data.getData();
					}
	            break;
	        case CAMERA_PICTURE:
	    	    if (resultCode == Activity.RESULT_OK) {
	    	        try {
                        // the camera may create the file but return no data
                        src_uri = data.getData();
    	            } catch (NullPointerException e) {
    	                src_uri = null;
    	            }
	    	        
	    	        // fall back to the file the camera was asked to write
    	            if (null == src_uri) {
    	                // The same path the capture intent was given as EXTRA_OUTPUT.
    	                final String temp_image_file = Utils.externalTempPath(CAMERA_TEMP_IMAGE);
    	                File capture_file = new File(temp_image_file);
                        src_uri = Uri.fromFile(capture_file);
    	            }
                    
    	            // fix for droid and no camera button exif images
    	            src_uri = droidCameraHack(src_uri);
	    	    }
	    	    break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}

		// mSourceImageUri must be set before the thread starts, because doDetection reads it
		// instead of taking a parameter.
		if (null != src_uri) {
		    mSourceImageUri = src_uri;

	        // Detection and decoding run off the UI thread; doDetection posts its UI work back
	        // with runOnUiThread.
	        new Thread(mFaceDetector).start();
		}
	}

	/**
	 * Builds the managed dialogs on first showDialog; the no-face dialog is kept and reused, while
	 * the detection dialog is removed after each run.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    Dialog dialog;
	    switch (id)
	    {
    	        case DIALOG_FACE_DETECTION:
    	            dialog = new FaceDetectDialog(this);
    	            break;
    	        case DIALOG_FACE_NOT_FOUND:
    	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	    	    builder.setMessage("No face was detected, are you sure you want to proceed?");
    	    	    builder.setCancelable(false);
    	    	    // Yes goes on with no face rectangle, centring the crop.
    	    	    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialog, int id) {
    	    			    // show next activity without a face rectangle
    	    			    onContinueNotFound(dialog);
    	    			}
    	    		});
    	    	    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
    	    			public void onClick(DialogInterface dialog, int id) {
    	    			    dialog.cancel();
    	    			    // No drops the chosen image so a new pick starts over.
    	    			    mSourceImageUri = null;
    	    			}
    	    		});
    	            dialog = builder.create();
    	            break;
    	        default:
    	            dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}
	
    /**
     * Decodes a small copy for the detector and records the source size and mRatioForDetection,
     * which the later crop and face mapping depend on.
     */
    Bitmap cropForDetection(Uri uri)
    {
        Bitmap result;
        try {
            InputStream is = getContentResolver().openInputStream(uri);

            // A bounds-only decode fills outWidth and outHeight without loading pixels, so the
            // stream is reopened inside decodeBitmap for the real read.
            BitmapFactory.Options opts = Utils.decodeBoundsOptions;
            BitmapFactory.decodeStream(is, null, opts);
            is.close();

            mSourceBmpWidth = opts.outWidth;
            mSourceBmpHeight = opts.outHeight;
            Log.d(LOG_TAG, "crop for detection: original width: " + mSourceBmpWidth + " height: " + mSourceBmpHeight);

            int largestDim = Math.max(opts.outWidth, opts.outHeight);

            // Rounds up: a 600 px side asks for 3, a 1000 px side for 4, landing at exactly 250;
            // sides under 250 give 1.
            int sampleSize = (int)Math.ceil(largestDim / (float)LARGEST_DETECTOR_DIM);
            // ARGB_8888 is used here because the pixels are read out as ints for the detector.
            result = Utils.decodeBitmap(this, uri, sampleSize, Bitmap.Config.ARGB_8888);
            // Measured from the bitmap actually returned; if a 1000x750 source decodes at 250 wide
            // the ratio is 0.25, and detector coordinates divided by it land back in source
            // pixels.
            mRatioForDetection = ((float)result.getWidth()) / mSourceBmpWidth;
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new CropImageNotFoundException("crop image not found exception uri was: " + uri.toString());
        } catch (IOException e) {
            e.printStackTrace();
            throw new CropImageNotFoundException("file IO Exception error was: " + uri.toString());
        }
        return result;
    }

    /**
     * Produces a display-sized RGB_565 bitmap cut from the source, scaled so the face is near
     * IDEAL_RECT_WIDTH wide and centred on it where possible, and stores the scale and crop
     * offsets used for it.
     */
    Bitmap cropForFeatureSelection(Uri source, Rect detectedRect)
	{
	    // -1 marks "no ratio chosen yet"; both a null rectangle and a ratio that leaves the scaled
	    // image smaller than the display end up in the fallback.
	    float detectFinalRatio = -1f;
        if (null != detectedRect)
	    {
	        // The face width is taken back to source pixels first: a 50 px rect at detection ratio
	        // 0.25 is 200 px in the source, giving 200 / 200 = 1.0.
	        detectFinalRatio = IDEAL_RECT_WIDTH / (detectedRect.width() / mRatioForDetection);
	        Log.i(LOG_TAG, "rectangle width relative to image is w: " + detectedRect.width() / mRatioForDetection + " picked ratio is " + detectFinalRatio);
	        // make sure the scaled image still covers the whole display
	        if ((mSourceBmpWidth * detectFinalRatio < mDisplayWidth) || (mSourceBmpHeight * detectFinalRatio < mDisplayHeight))
	        {
	            // will get picked up by the fallback below
	            detectFinalRatio = -1f;
	        }
	    }
	    
	    if (detectFinalRatio == -1f)
	    {
	        // Picks the larger of the two ratios so both sides reach the display: a 1000x750
	        // source on a 480x800 display gives 0.48 and 1.067, and 1.067 scales it to 1067x800.
	        float widthRatio = ((float)mDisplayWidth)/mSourceBmpWidth;
	        float heightRatio = ((float)mDisplayHeight)/mSourceBmpHeight;
	        detectFinalRatio = widthRatio > heightRatio ? widthRatio : heightRatio;
	        Log.i(LOG_TAG, "source width: " + mSourceBmpWidth + " height: " + mSourceBmpHeight + " final ratio is: " + detectFinalRatio);
	    }
	    
		// round to the nearest pixel

        int scaledWidth = (int)(mSourceBmpWidth * detectFinalRatio + 0.5f);
        // Rounded sizes of the whole source at the chosen ratio; the crop offsets below are
        // clamped against them.
        int scaledHeight = (int)(mSourceBmpHeight * detectFinalRatio + 0.5f);

        // note that for small images the bmp may not fill the screen
        Log.i(LOG_TAG, "scaled width: " + scaledWidth + " height: " + scaledHeight);
        
	    // Offsets of the display-sized window inside the scaled image, kept in mSampleLeft and
	    // mSampleTop for the face rectangle mapping.
	    int sampleLeft, sampleTop;
	    if (null != detectedRect)
	    {
	        // add in 0.5f to make sure to round
	        int detectedRectCenterX = (int)((detectedRect.centerX() / mRatioForDetection * detectFinalRatio) + 0.5f);
            int detectedRectCenterY = (int)(((detectedRect.centerY() / mRatioForDetection) * detectFinalRatio) + 0.5f);
            Log.i(LOG_TAG, "detection rect center x: " + detectedRectCenterX + " y: " + detectedRectCenterY);

            // Centres the window on the face: a scaled centre x of 533 on a 480 px wide display
            // starts the crop at 533 - 240 = 293.
            sampleTop = detectedRectCenterY - (mDisplayHeight) / 2;
	        sampleLeft = detectedRectCenterX - (mDisplayWidth) / 2;
	        
	        // at this point compare against the final image
	        if (sampleTop < 0) {
	            // A negative start is pulled to 0 and one that would run past the scaled image is
	            // pulled back to the far edge, so the window stays inside the image when it is at
	            // least display-sized.
	            sampleTop = 0;
	        } else if (sampleTop + mDisplayHeight > scaledHeight) {
	            sampleTop = scaledHeight - mDisplayHeight;
	        }
	        
	        if (sampleLeft < 0) {
	            sampleLeft = 0;
	        } else if (sampleLeft + mDisplayWidth > scaledWidth) {
	            sampleLeft = scaledWidth - mDisplayWidth;
	        }
            Log.i(LOG_TAG, "sample top: " + sampleTop + " left: " + sampleLeft);
	    } else
	    {
	        // With no face the window is centred in the scaled image.
	        sampleLeft = (scaledWidth - mDisplayWidth) / 2;
            sampleTop = (scaledHeight - mDisplayHeight) / 2;
	    }
	    
        // pick a ratio for all future image operations, this will be the ratio of the final cropped/resized image
        // relative to the real original bitmap
	    mRatioForSelection = detectFinalRatio;
	    mSampleLeft = sampleLeft;
	    mSampleTop = sampleTop;
        // Inverse of the scale, used to pick a decode sample size no larger than needed: a ratio
        // of 0.3 gives 3.33, floored to 3.
        float sampleRatio = 1f / detectFinalRatio;
        
        int requestSampleSize = (int) FloatMath.floor(sampleRatio);
        
        // Decoding at a power-reduced size first keeps the bitmap held in memory small before the
        // exact scale is applied.
        Bitmap sampleReturn = Utils.decodeBitmap(this, source, requestSampleSize);
        
        // Recomputed from the decoded width since the decode may not use the size asked for: a
        // 3000 px source read back at 1000 px gives 3.
        final int actualSampleSize = (int)((float)mSourceBmpWidth / sampleReturn.getWidth());
        // Scales the sampled bitmap to the final size: 0.3 times 3 is 0.9, so the 1000 px decode
        // becomes 900 px, the same as 3000 times 0.3.
        final float finalMatrixRatio = detectFinalRatio * actualSampleSize;
        final Bitmap finalBmp = Bitmap.createBitmap(mDisplayWidth, mDisplayHeight, Bitmap.Config.RGB_565);
        Log.i(LOG_TAG, "sample size is: " + requestSampleSize + " final ratio: " + finalMatrixRatio + " sampled width: " + sampleReturn.getWidth() + " height: " + sampleReturn.getHeight());

        Matrix mat = new Matrix();
        
        // scale the sampled bitmap to the final ratio and crop to the display
        mat.setScale(finalMatrixRatio, finalMatrixRatio);
        // Translating after scaling shifts by the offsets in scaled pixels, so the window's
        // top-left lands at the canvas origin and the rest falls outside the display-sized bitmap.
        mat.postTranslate(-sampleLeft, -sampleTop);
        Canvas canv = new Canvas(finalBmp);
        canv.drawBitmap(sampleReturn, mat, Utils.filteringPaint);
        // The sampled bitmap is no longer needed once drawn; only the display-sized copy is
        // returned.
        sampleReturn.recycle();
        return finalBmp;
	}

    // this gets called by an anonymous OnClickListener
    void onContinueNotFound(final DialogInterface dialog)
    {
        // Posted to the UI thread so the dismiss, decode and activity start run there.
        runOnUiThread(
            new Runnable() {
        		public void run() {
        		    // definitely in the UI thread right now
            		dialog.dismiss();
            		Bitmap croppedSource = cropForFeatureSelection(mSourceImageUri, null);
        	        startMorphing(croppedSource);
        		}
        	}
        );
    }

	/**
	 * Runs on the background thread: shows the progress dialog, decodes the small copy, runs the
	 * native detector on its pixels and posts the crop or the no-face dialog back to the UI
	 * thread.
	 */
	void doDetection()
	{
	    // this runs on the detection thread, the dialog needs the UI thread
	    runOnUiThread(
	        new Runnable() {
	               public void run()  {showDialog(DIALOG_FACE_DETECTION);}
	        }
	    );
	    
	    // Stays null when the detector cannot load, the image is rejected or no face is found, all
	    // of which lead to the no-face dialog.
	    Rect faceResultRect = null;
	    Bitmap source = null;
	    try {
	    	// Also sets mSourceBmpWidth, mSourceBmpHeight and mRatioForDetection, which the later
	    	// crop reads.
	    	source = cropForDetection(mSourceImageUri);	
	    } catch (CropImageNotFoundException e) {
	    	runOnUiThread(
				new Runnable() {
					public void run() {
						removeDialog(DIALOG_FACE_DETECTION);
						Toast.makeText(
							PickPictureActivity.this,
							"Oops! Something went wrong with this operation due to a faulty Android system library on your phone. sent me an email: help@mail.example and I'll help you fix it",
							Toast.LENGTH_LONG
						).show();
					}
				}
			);
	    	return;
	    }

        // The detector is set up for each run and released in both branches below once set up.
        if (!mOpenCV.initFaceDetection(CASCADE_PATH))
        {
            Log.e(LOG_TAG, "could not load libhaar.so");
        }
        else
        {
            // The detector takes a packed int array of pixels with the image's width and height.
            final int imageWidth = source.getWidth();
            final int imageHeight = source.getHeight();
            int numPixels = imageWidth * imageHeight;
            // One int per pixel: a 250x188 copy needs 47000 ints.
            int[] pixels = new int[numPixels];

            // Stride equals the width, so rows are packed with no gaps.
            source.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
            
            // The pixels are already copied into the array, so the bitmap can be freed before the
            // native call.
            source.recycle();
     
            if (!mOpenCV.setSourceImage(pixels, imageWidth, imageHeight))
            {
                Log.e(LOG_TAG, "could not set image");
                mOpenCV.releaseFaceDetection();
            }
            else
            {
                // just find one face and use that for all the guessing
                faceResultRect = mOpenCV.findSingleFace();
                // Released once the single result is in hand.
                mOpenCV.releaseFaceDetection();
            }
        }

        // A final local is needed so the anonymous Runnable below can capture the result.
        final Rect faceResultRectCopy = faceResultRect;

        // All dialog and bitmap hand-off work happens back on the UI thread.
        runOnUiThread(
            new Runnable() {
                public void run()  {
                    // dismiss detection dialog
                    removeDialog(DIALOG_FACE_DETECTION);
                    
                    // A found face leads straight to the next screen; otherwise the user is asked
                    // whether to go on.
                    if (null != faceResultRectCopy)
                    {
                        // Must run before the face rectangle is built, because it sets
                        // mRatioForSelection, mSampleLeft and mSampleTop: a left edge of 100 at
                        // ratio 0.25 is 400 in the source, 120 at a 0.3 selection ratio, then
                        // minus mSampleLeft.
                        Bitmap croppedSource = cropForFeatureSelection(mSourceImageUri, faceResultRectCopy);
                        // Maps detection coordinates to cropped-bitmap coordinates: divide by the
                        // detection ratio to reach the source, multiply by the selection ratio,
                        // then take off where the crop starts; +0.5f rounds.
                        mFaceRect = new Rect(
                            (int)(faceResultRectCopy.left / mRatioForDetection * mRatioForSelection + 0.5f) - mSampleLeft,
                            (int)(faceResultRectCopy.top / mRatioForDetection * mRatioForSelection + 0.5f) - mSampleTop,
                            (int)(faceResultRectCopy.right / mRatioForDetection * mRatioForSelection + 0.5f) - mSampleLeft,
                            (int)(faceResultRectCopy.bottom / mRatioForDetection * mRatioForSelection + 0.5f) - mSampleTop
                        );

                        // The rectangle is now in the coordinates of the cropped bitmap passed to
                        // startMorphing.
                        Log.d(LOG_TAG, "rescaled face rect is: " + mFaceRect);

                        startMorphing(croppedSource);
                    } else
                    {
                        // Cleared so a rectangle from an earlier image is not sent with this one.
                        mFaceRect = null;
                        showDialog(DIALOG_FACE_NOT_FOUND);
                    }
                }
            }
        );
	}
	
	/**
	 * Saves the bitmap, frees it and opens the feature-point screen, passing the file name and,
	 * when set, the face rectangle.
	 */
	private void startMorphing(Bitmap bmp) {
	    // Written before the recycle below, since the bitmap cannot be read after it is freed.
	    Utils.writeImage(this, FEATURE_SELECTION_IMAGE, bmp);
	    bmp.recycle();
	    
	    Intent intent = new Intent(this, PickFeaturePointsActivity.class);
	    // The next activity receives only the file name and reads the image back itself.
	    intent.putExtra(Utils.KEY_BEFORE_BITMAP, FEATURE_SELECTION_IMAGE);

	    // only add this extra if the face detector succeeded
	    if (null != mFaceRect)
	    {
	        // Sent as four ints in left, top, right, bottom order.
	        intent.putExtra(
	            Utils.KEY_FACE_RECT,
	            new int[] { mFaceRect.left, mFaceRect.top, mFaceRect.right, mFaceRect.bottom }
	        );
	    }

	    startActivity(intent);
	}
	
	/**
	 * Builds brand, product and device into one slash-joined string and checks it against a fixed
	 * list; only an exact match returns true.
	 */
	public boolean hasImageCaptureBug() {
	    // list of known devices that have the bug
	    ArrayList<String> devices = new ArrayList<String>();
	    devices.add("android-devphone1/dream_devphone/dream");
	    devices.add("generic/sdk/generic");
	    devices.add("vodafone/vfpioneer/sapphire");
	    devices.add("tmobile/kila/dream");
	    devices.add("verizon/voles/sholes");
	    devices.add("google_ion/google_ion/sapphire");

	    // Build fields are joined with slashes in the same order as the list entries above.
	    return devices.contains(android.os.Build.BRAND + "/" + android.os.Build.PRODUCT
	            + "/" + android.os.Build.DEVICE);

	}
}
