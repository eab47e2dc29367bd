package com.peldavio.fattybooth.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Customized surface-view for camera preview
 * 
 * 
 */
public class CameraView extends SurfaceView 
	implements SurfaceHolder.Callback , Camera.AutoFocusCallback {
	
	Context mContext;
    Camera mCamera;
    SurfaceHolder mHolder;
    Camera.PictureCallback mPictureCallback;
    /**
     * Set by takePicture and cleared in onAutoFocus, so repeated taps before focus completes start
     * only one capture.
     */
    boolean mIsTakingPicture;
    static final String LOG_TAG = CameraView.class.getSimpleName();

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraView(Context context) {
        super(context);
        init(context);
    }
    
    /**
     * check if phone has sd card
     * @return true if sdcard exists 
     */
    boolean hasSDCard(){
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
 
    /**
     * set a callback for the camera
     * 
     * @param cb
     */
    public void setPictureCallback(Camera.PictureCallback cb){
    	mPictureCallback = cb;
    }
    
    /**
     * starts taking a picture; the result is delivered to the picture
     * callback. Ignored while a picture is already being taken.
     */
    public void takePicture(){
    	// autoFocus is asynchronous. The picture is taken in onAutoFocus whether or not focus
    	// succeeded.
    	if(mIsTakingPicture == false && mCamera != null){
	    	mIsTakingPicture = true;
	    	//asynchronously autofocus and take the picture
	    	mCamera.autoFocus(this);
    	}
    }
    
    /**
     * basic setting up the camera
     */
    void init(Context context) {
    	mIsTakingPicture = false;
        mContext = context;
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push-buffer surfaces are required by the camera preview on older platform versions.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Initialize the camera  
     */
    void setupCamera() {
        try {
			// Camera.open throws a RuntimeException, not an IOException, when the camera is
			// unavailable, so only preview-display failures reach this catch. Without a back-facing
			// camera it returns null and the view stays without one.
			mCamera = Camera.open();
			if (mCamera == null)
				return;
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException exception) {
            Log.e(LOG_TAG , "camera failed");
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Must run before the surface is gone; does nothing if setupCamera left no camera.
     */
    void releaseCamera() {
        if (mCamera == null)
            return;
        // Surface will be destroyed when we return, so stop the preview.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }


    /**
     * width and height are not used; only the format and portrait orientation are applied, if
     * setupCamera left a camera.
     */
    void resetCamera(int width , int height) {
        if (mCamera == null)
            return;
        // set up the camera parameters
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPictureFormat(PixelFormat.JPEG);
        parameters.set("orientation", "portrait");
        mCamera.setParameters(parameters);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // Now that the size is known, set up the camera parameters.
    	resetCamera(width , height);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
    	setKeepScreenOn(true);
        setupCamera();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    	releaseCamera();
    }


	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if(mIsTakingPicture){
			// The flag is cleared only after the capture request is issued, so a focus callback
			// with no pending request does nothing.
			mCamera.takePicture(null, null, mPictureCallback);
			mIsTakingPicture = false;
		}
	}
}
