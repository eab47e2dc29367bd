/*
 * Screen where the user places eye, mouth and chin markers on a picture and then runs the
 * fattening morph. onCreate loads the picture named in the intent, seeds the markers from a face
 * rectangle and decodes the two chin overlays once. Pressing next runs Morpher on a new thread.
 * doMorph re-reads the picture, paints a tinted chin shadow, warps the picture through a
 * MeshDisplacer mesh, draws a tinted double chin on top and writes MORPHED_IMAGE. onMorphComplete
 * then opens ViewMorphActivity. Worker-side UI changes go through runOnUiThread, and mButtonNext
 * stays disabled from click to finish.
 */
package com.peldavio.fattybooth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.peldavio.fattybooth.math.ColorAnalyser;
import com.peldavio.fattybooth.math.MeshDisplacer;
import com.peldavio.fattybooth.view.PickFeatureView;

public class PickFeaturePointsActivity extends BaseActivity implements OnClickListener,
	PickFeatureView.OnTouchStateChangeListener {

	public static final String LOG_TAG = PickFeaturePointsActivity.class.getSimpleName();

	public static final int DIALOG_MORPHING = 1;

	/**
	 * Each morph overwrites this single file in private storage.
	 */
	public static final String MORPHED_IMAGE = "morphed_image.png";
	
	Animation mAnimSlideDown;
	Animation mAnimSlideUp;

	View mTopBar;
	Button mButtonNext;
	PickFeatureView mFeaturePicker;

	String mSourceImageFileName;
	Bitmap mSourceImage;
	Bitmap mDoubleChin;
	Bitmap mChinShadow;
	Rect mFaceRect;

	int mDisplayWidth;
	int mDisplayHeight;

	Thread mMorpherThread;
	Morpher mMorpher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.makeFullScreen(this);
		setContentView(R.layout.pick_feature);

		setupViews();

		mAnimSlideDown = AnimationUtils.loadAnimation(this,
				R.anim.top_slide_down);
		mAnimSlideUp = AnimationUtils.loadAnimation(this,
				R.anim.top_slide_up);
		
		// The display size must be read before initializePicker, which centres the default face
		// box on it. doMorph also uses it as the mesh and output size.
		Display disp = getWindowManager().getDefaultDisplay();
		mDisplayWidth = disp.getWidth();
		mDisplayHeight = disp.getHeight();

		mMorpher = new Morpher(this);

		mFaceRect = new Rect();
		// Both overlays are decoded once and reused by every morph.
		mChinShadow = Utils.decodeBitmap(this, R.drawable.chin_shadow,
				Utils.nonLeak888Options);
		mDoubleChin = Utils.decodeBitmap(this, R.drawable.double_chin,
				Utils.nonLeak888Options);

		initializePicker(getIntent());
		
		mTopBar.startAnimation(mAnimSlideDown);
	}

	private void setupViews() {
		mTopBar = findViewById(R.id.top_bar);

		mButtonNext = (Button) findViewById(R.id.btn_next);
		mFeaturePicker = (PickFeatureView) findViewById(R.id.feature_picker);
		mFeaturePicker.setOnTouchStateChangeListener(this);
		
		mButtonNext.setOnClickListener(this);
	}

	private void initializePicker(Intent intent) {
		Bundle bundle = intent.getExtras();

		String fileName = bundle.getString(Utils.KEY_BEFORE_BITMAP);
		// The markers start on the detected face rectangle, or without one on a fixed 200x200 box
		// around the screen centre.
		int[] face = bundle.getIntArray(Utils.KEY_FACE_RECT);

		// Example: an 800x480 display gives the box (300,140)-(500,340). A supplied face array is
		// read as left, top, right, bottom.
		int xCenter = mDisplayWidth / 2;
		int yCenter = mDisplayHeight / 2;
		mFaceRect.set(xCenter - 100, yCenter - 100, xCenter + 100, yCenter + 100);
		if (face != null) {
			mFaceRect.set(face[0], face[1], face[2], face[3]);
		}

		mSourceImageFileName = fileName;
		// This copy only serves as the picker's background; doMorph reads the file again for the
		// morph.
		mSourceImage = Utils.readImage(this, fileName);

		mFeaturePicker.setBackgroundImage(mSourceImage);
		mFeaturePicker.positionFeatureSelectors(mFaceRect);
	}

	@Override
	public void onClick(View v) {
		// The morph runs off the UI thread because it decodes and warps a full screen bitmap; each
		// click starts a new thread, and the button stays disabled until the morph ends.
		mButtonNext.setEnabled(false);
		mMorpherThread = new Thread(mMorpher);
		mMorpherThread.start();
	}
	
	@Override
	public void onTouchStateChange(int newState) {
		// Touching hides the top bar while the user drags; any other state brings it back.
		if (newState == STATE_TOUCHING) {
			mTopBar.startAnimation(mAnimSlideUp);
		} else {
			mTopBar.startAnimation(mAnimSlideDown);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// The dialog cannot be cancelled by the user. It is removed only by onMorphComplete or by
		// the memory-error path in doMorph.
		case DIALOG_MORPHING:
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setIndeterminate(true);
			dlg.setTitle("Fatty fat fat");
			dlg.setMessage("Fattening in progress!");
			dlg.setCancelable(false);
			dialog = dlg;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs the morph and then, if it succeeded, the completion step in order on the calling thread.
	 */
	static class Morpher implements Runnable {
		final PickFeaturePointsActivity mActivity;

		public Morpher(PickFeaturePointsActivity activity) {
			mActivity = activity;
		}

		/**
		 * This runs on the worker thread, and onMorphComplete is reached only when doMorph returns
		 * true.
		 */
		public void run() {
			if (mActivity.doMorph())
				mActivity.onMorphComplete();
		}
	}

	/**
	 * Runs on the worker thread; all UI changes are posted with runOnUiThread. False when the
	 * picture could not be read.
	 */
	boolean doMorph() {
		runOnUiThread(new Runnable() {
			public void run() {
				mButtonNext.setEnabled(false);
				showDialog(DIALOG_MORPHING);
			}
		});

		PointF lEye = mFeaturePicker.getPtLEye();
		PointF rEye = mFeaturePicker.getPtREye();
		PointF mouth = mFeaturePicker.getPtMouth();
		PointF chin = mFeaturePicker.getPtChin();

		// The points are packed as x,y pairs in the order left eye, right eye, mouth, chin, which
		// is the layout getCorrectiveMatrix receives.
		float[] points = new float[] { lEye.x, lEye.y, rEye.x, rEye.y, mouth.x,
				mouth.y, chin.x, chin.y };

		MeshDisplacer displacer = new MeshDisplacer(mDisplayWidth, mDisplayHeight);
		// A mesh point every five pixels: a fifth of the display's width and height in cells.
		displacer.setMeshSize(mDisplayWidth / 5, mDisplayHeight / 5);

		Matrix corrective = displacer.getCorrectiveMatrix(points);

		Bitmap bmp = null;
		// The first read uses nonLeak888Options. On OutOfMemoryError a garbage collection is
		// requested and the read is retried once with nonLeakOptions.
		try {
			bmp = Utils.readImage(this, mSourceImageFileName,
					Utils.nonLeak888Options);
		} catch (OutOfMemoryError e) {
			Runtime.getRuntime().gc();
			try {
				bmp = Utils.readImage(this, mSourceImageFileName,
						Utils.nonLeakOptions);
			} catch (OutOfMemoryError e1) {
				// If both reads fail the user is told and nothing is morphed.
				runOnUiThread(new Runnable() {
					public void run() {
						mButtonNext.setEnabled(true);
						removeDialog(DIALOG_MORPHING);
						Toast.makeText(PickFeaturePointsActivity.this,
								R.string.memory_error, Toast.LENGTH_LONG).show();
					}
				});
				return false;
			}
		}

		// Canvas needs a mutable bitmap, so a mutable copy is made and the read bitmap is recycled
		// at once.
		Bitmap morphSource = bmp.copy(bmp.getConfig(), true);
		bmp.recycle();

		ColorAnalyser colorAnalyser = new ColorAnalyser();
		// The colour sample is taken midway between mouth and chin, rounded by adding 0.5. For
		// example, mouth (200,300) and chin (210,341) give (205,321). The averaged colour tints
		// both overlays, with a different second argument for each filter.
		int sampleX = (int) ((mouth.x + chin.x) / 2f + 0.5f);
		int sampleY = (int) ((mouth.y + chin.y) / 2f + 0.5f);
		float[] avgColor = colorAnalyser.sampleAround(morphSource, sampleX,
				sampleY, 10);
		ColorMatrixColorFilter chinShadowFilter = new ColorMatrixColorFilter(
				new ColorMatrix(colorAnalyser.getColorMatrix(avgColor, 0.3f)));
		ColorMatrixColorFilter doubleChinFilter = new ColorMatrixColorFilter(
				new ColorMatrix(colorAnalyser.getColorMatrix(avgColor, 0.65f)));

		Canvas sourceCanv = new Canvas(morphSource);

		Matrix matChinShadow = new Matrix(displacer.mChinShadowMat);
		// transferPaint is shared through Utils, so its colour filter is replaced before each
		// overlay draw.
		Utils.transferPaint.setColorFilter(chinShadowFilter);
		// The shadow is drawn into the source before warping, so it bends along with the face.
		sourceCanv.drawBitmap(mChinShadow, matChinShadow, Utils.transferPaint);

		// The corrective matrix lays the displacement map over the user's face, as it already
		// placed the shadow in getCorrectiveMatrix.
		displacer.appendMapMatrix(corrective);
		displacer.setImageSize(mDisplayWidth, mDisplayHeight);
		float[] verts = displacer.computeVerts();

		// The output is always ARGB_8888 at display size, whichever config the source was read
		// with.
		Bitmap displaced = Bitmap.createBitmap(mDisplayWidth, mDisplayHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canv = new Canvas(displaced);

		Log
				.d(LOG_TAG, Float.toString(verts[0]) + " , "
						+ Float.toString(verts[1]));

		// drawBitmapMesh needs verts to hold (meshWidth+1)*(meshHeight+1) x,y pairs. The source is
		// recycled as soon as it has been drawn.
		canv.drawBitmapMesh(morphSource, displacer.getMeshWidth(), displacer
				.getMeshHeight(), verts, 0, null, 0, Utils.filteringPaint);
		morphSource.recycle();

		Matrix matDoubleChin = new Matrix(displacer.mDoubleChinMat);
		Utils.transferPaint.setColorFilter(doubleChinFilter);
		// The double chin is drawn onto the already warped output, so the mesh does not distort
		// it.
		canv.drawBitmap(mDoubleChin, matDoubleChin, Utils.transferPaint);

		Utils.writeImage(this, MORPHED_IMAGE, displaced);

		displaced.recycle();
		return true;
	}

	/**
	 * Called on the worker thread; the button, the dialog and the next screen are all handled on
	 * the UI thread. Only the two file-name extras are passed, with no KEY_VIEW_BITMAP or
	 * KEY_BITMAP_ALREADY_SAVED.
	 */
	void onMorphComplete() {
		runOnUiThread(new Runnable() {
			public void run() {
				mButtonNext.setEnabled(true);
				removeDialog(DIALOG_MORPHING);

				Intent intent = new Intent(PickFeaturePointsActivity.this,
						ViewMorphActivity.class);
				intent.putExtra(Utils.KEY_BEFORE_BITMAP,
						mSourceImageFileName);
				intent.putExtra(Utils.KEY_AFTER_BITMAP, MORPHED_IMAGE);
				startActivity(intent);
			}
		});
	}
}
