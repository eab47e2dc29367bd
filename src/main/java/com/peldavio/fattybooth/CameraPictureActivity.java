/*
 * Full-screen landscape camera screen that saves one shot to a path chosen by its caller. onCreate
 * points the CameraView's picture callback at this activity and makes the button call takePicture.
 * onPictureTaken decodes the delivered bytes, writes the bitmap to the path taken from
 * EXTRA_OUTPUT, and finishes with RESULT_OK. onCancel finishes with RESULT_CANCELED.
 * mPutPicturePath is set in onCreate, before any picture can arrive.
 */
package com.peldavio.fattybooth;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.peldavio.fattybooth.view.CameraView;

public class CameraPictureActivity extends BaseActivity implements PictureCallback {

	static final String LOG_TAG = CameraPictureActivity.class.getSimpleName();

	String mPutPicturePath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.makeFullScreen(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.camera_picture);
		
		final CameraView camView = (CameraView)findViewById(R.id.camera_view);
		camView.setPictureCallback(this);
		
		Button btn = (Button)findViewById(R.id.take_pic_button);
		btn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				camView.takePicture();
			}
		});
		
		// A missing SD card only shows a toast; the screen still opens and reads the output path.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(this, R.string.sd_card_not_present_camera, Toast.LENGTH_LONG).show();
		}

		// The caller passes the output file as a Uri in EXTRA_OUTPUT; its path is handed straight
		// to Utils.writeImagExternal.
		mPutPicturePath = ((Uri) getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		Log.d(LOG_TAG, "Started CameraPictureActivity, path is: " + mPutPicturePath);
	}
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		Log.d(LOG_TAG, "Picture taken, dimension is width: " + bmp.getWidth() + " height: " + bmp.getHeight());
		Utils.writeImagExternal(bmp, mPutPicturePath);
		
		// The result carries no extras; the caller finds the picture at the path it passed in.
		Intent resultData = new Intent();
		setResult(RESULT_OK, resultData);
		finish();
	}
	
	public void onCancel()
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
}
