/*
 * Shows a background bitmap with four draggable markers for the left eye, right eye, mouth and
 * chin, and a magnifier child that follows the marker being dragged. A touch-down picks the
 * nearest marker, each move shifts it by the finger's delta, and a release drops it. Every move
 * recomputes the eye-line angle, which rotates the mouth and chin markers both here and in the
 * magnifier. The four points are shared PointF objects, so getters, the parallel lookup arrays and
 * saved state all read and write the same instances.
 */
package com.peldavio.fattybooth.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.peldavio.fattybooth.R;

/**
 * View to handle touch and display for the feature extractor app
 * 
 */
public class PickFeatureView extends ViewGroup {

	/**
	 * Told once on touch-down and once on release or cancel, so a listener can pause other work
	 * while a marker is being dragged.
	 */
	public interface OnTouchStateChangeListener {
		public static final int STATE_TOUCHING = 1;
		public static final int STATE_NOT_TOUCHING = 2; // (released)

		/**
		 * Called when the user releases/touches the screen while using this
		 * widget
		 * 
		 * @param state
		 *            one of the STATE_ constants
		 */
		public void onTouchStateChange(int state);
	}

	/**
	 * mMovingPoint aliases one of the four feature points while a drag is active and is null
	 * otherwise; mLastTouchDown holds the previous event position, not only the initial
	 * touch-down.
	 */
	PointF mPtLEye, mPtREye, mPtChin, mPtMouth, mMovingPoint, mLastTouchDown;
	PointF[] mAllPoints;
	Drawable mSelectorEye, mSelectorMouth, mSelctorChin;
	/**
	 * Selector which is currently being moved
	 */
	Drawable mMovingSelector;
	/**
	 * Preferred size when no background bitmap is set; the fixed fallback is used only when the
	 * context is not an Activity.
	 */
	int mDisplayWidth, mDisplayHeight;
	HUDView mHudView;
	Bitmap mBackgroundImage;
	OnTouchStateChangeListener mTouchStateListener;
	String mCurrentLabel;
	String[] mAllLabels;
	Drawable[] mAllSelectors;
	Matrix mWorkspaceMat;
	float mAngle;

	public PickFeatureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PickFeatureView(Context context) {
		super(context);
		init();
	}

	public PickFeatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * setWillNotDraw(false) is required because a ViewGroup skips onDraw by default. The points
	 * must exist before mAllPoints is built, since that array stores these same references.
	 */
	void init() {
		setWillNotDraw(false);
		if (getContext() instanceof Activity) {
			Display display = ((Activity) getContext()).getWindowManager()
					.getDefaultDisplay();
			mDisplayWidth = display.getWidth();
			mDisplayHeight = display.getHeight();
		} else {
			mDisplayWidth = 320;
			mDisplayHeight = 280;
		}

		mBackgroundImage = null;
		mWorkspaceMat = new Matrix();
		mPtLEye = new PointF(0f, 0f);
		mPtREye = new PointF(0f, 0f);
		mPtMouth = new PointF(0f, 0f);
		mPtChin = new PointF(0f, 0f);
		mLastTouchDown = new PointF(0f, 0f);

		mMovingPoint = null;
		Resources res = getContext().getResources();
		mSelectorEye = res.getDrawable(R.drawable.selector_eye);
		mSelectorMouth = res.getDrawable(R.drawable.selector_mouth);
		mSelctorChin = res.getDrawable(R.drawable.selector_chin);
		// set intrinsic bounds for selectors
		setDrawableIntrinsicBounds(mSelectorEye, mSelectorMouth, mSelctorChin);

		// Index i ties a point to its drawable and its label; both eyes share one drawable.
		mAllPoints = new PointF[] { mPtLEye, mPtREye, mPtMouth, mPtChin };
		mAllSelectors = new Drawable[] { mSelectorEye, mSelectorEye,
				mSelectorMouth, mSelctorChin };
		mAllLabels = new String[] { "Left Eye", "Right Eye", "Mouth", "Chin" };

		mHudView = new HUDView(getContext());
		mHudView.setVisibility(GONE);

		// The magnifier is a real child so it gets measured, but its position is set by hand in
		// centerHud.
		addView(mHudView);

		mTouchStateListener = null;
		mCurrentLabel = "Chin";
	}
	static final String KEY_SUPER_PARCEL = "super_parcel";
	static final String KEY_POINTS = "karthik_points";

	/**
	 * Expects the Bundle built by onSaveInstanceState; the float order must match it. The angle is
	 * not saved, so it is recomputed from the restored eyes.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		Parcelable parcel = bundle.getParcelable(KEY_SUPER_PARCEL);
		super.onRestoreInstanceState(parcel);
		float[] pts = bundle.getFloatArray(KEY_POINTS);
		mPtLEye.set(pts[0], pts[1]);
		mPtREye.set(pts[2], pts[3]);
		mPtMouth.set(pts[4], pts[5]);
		mPtChin.set(pts[6], pts[7]);
		computeAngle();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_SUPER_PARCEL, superState);
		// Four x,y pairs in the order left eye, right eye, mouth, chin.
		bundle.putFloatArray(KEY_POINTS, new float[] { mPtLEye.x, mPtLEye.y,
				mPtREye.x, mPtREye.y, mPtMouth.x, mPtMouth.y, mPtChin.x,
				mPtChin.y });
		return bundle;
	}

	/**
	 * Returns the live point, so a caller that changes it moves the marker.
	 */
	public PointF getPtLEye() {
		return mPtLEye;
	}

	public PointF getPtREye() {
		return mPtREye;
	}

	public PointF getPtMouth() {
		return mPtMouth;
	}

	public PointF getPtChin() {
		return mPtChin;
	}

	public void setOnTouchStateChangeListener(
			OnTouchStateChangeListener listener) {
		if (mTouchStateListener != listener) {
			mTouchStateListener = listener;
		}
	}

	/**
	 * place the feature selectors relative to a detected face rectangle
	 * 
	 * @param detectorLocation
	 */
	public void positionFeatureSelectors(Rect detectorLocation) {
		// Example: a rectangle with left 100 and size 200x200 puts the eyes at x 150 and 250 on
		// its vertical centre, the mouth at its bottom centre, and the chin 60 px below the
		// bottom.
		final float dw = detectorLocation.width();
		final float dh = detectorLocation.height();
		float leyex = detectorLocation.left + dw * 0.25f;
		float reyex = detectorLocation.left + dw * 0.75f;
		mPtLEye.set(leyex, detectorLocation.centerY());
		mPtREye.set(reyex, detectorLocation.centerY());
		mPtMouth.set(detectorLocation.centerX(), detectorLocation.bottom);
		mPtChin.set(detectorLocation.centerX(), detectorLocation.bottom + 0.3f
				* dh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		if (mBackgroundImage != null) {
			// The selector bounds are centred on the origin, so translating to a point centres the
			// drawable on it; only mouth and chin are rotated by the eye-line angle.
			canvas.drawBitmap(mBackgroundImage, mWorkspaceMat, null);
		}
		//draw the eyes
		canvas.translate(mPtLEye.x, mPtLEye.y);
		mSelectorEye.draw(canvas);
		canvas.restore();
		canvas.save();
		canvas.translate(mPtREye.x, mPtREye.y);
		mSelectorEye.draw(canvas);
		canvas.restore();
		//draw the mouth
		canvas.save();
		canvas.translate(mPtMouth.x, mPtMouth.y);
		canvas.rotate(mAngle);
		mSelectorMouth.draw(canvas);
		canvas.restore();
		//draw the chin
		canvas.save();
		canvas.translate(mPtChin.x, mPtChin.y);
		canvas.rotate(mAngle);
		mSelctorChin.draw(canvas);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured first so the magnifier has a measured size when centerHud lays it
		// out.
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		int desiredWidth = mDisplayWidth;
		int desiredHeight = mDisplayHeight;

		if (mBackgroundImage != null) {
			desiredWidth = mBackgroundImage.getWidth();
			desiredHeight = mBackgroundImage.getHeight();
		}

		int width = resolveSize(desiredWidth, widthMeasureSpec);
		int height = resolveSize(desiredHeight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * set the background bitmap image
	 * 
	 * @param bmp
	 */
	public void setBackgroundImage(Bitmap bmp) {
		// Replacing the image recycles the old bitmap, so callers must not reuse it; passing the
		// current bitmap again is a no-op and keeps it from being recycled.
		if (mBackgroundImage != bmp) {
			if (mBackgroundImage != null)
				mBackgroundImage.recycle();
			mBackgroundImage = bmp;
			invalidate();
		}
	}

	private void computeAngle() {
		// Example: eyes at (100,200) and (200,220) give atan(20/100), about 11.31 degrees. atan
		// keeps the result within -90..90, and a zero dx gives a float infinity and so plus or
		// minus 90.
		final float dy = mPtREye.y - mPtLEye.y;
		final float dx = mPtREye.x - mPtLEye.x;
		mAngle = (float) (Math.atan(dy / dx) / 3.1415926 * 180.0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		boolean handled = false;
		switch (event.getAction()) {
			// The magnifier is made visible before centerHud because centerHud lays it out only
			// while visible.
			case MotionEvent.ACTION_DOWN : {
				resolveNearestSelector(x, y);
				mLastTouchDown.x = x;
				mLastTouchDown.y = y;
				handled = true;
				mHudView.setVisibility(VISIBLE);
				centerHud();
				if (mTouchStateListener != null)
					mTouchStateListener
							.onTouchStateChange(OnTouchStateChangeListener.STATE_TOUCHING);
				break;
			}
			// Clearing the moving point ends the drag; the points keep their positions.
			case MotionEvent.ACTION_UP :
			case MotionEvent.ACTION_CANCEL : {
				handled = true;
				mHudView.setVisibility(GONE);
				mMovingPoint = null;
				if (mTouchStateListener != null)
					mTouchStateListener
							.onTouchStateChange(OnTouchStateChangeListener.STATE_NOT_TOUCHING);
				break;
			}
			case MotionEvent.ACTION_MOVE : {
				// Moves by the delta since the last event, so the marker keeps its offset from the
				// finger instead of jumping to it. This relies on a preceding touch-down having
				// set mMovingPoint.
				mMovingPoint.x += (x - mLastTouchDown.x);
				mMovingPoint.y += (y - mLastTouchDown.y);
				handled = true;
				invalidate();
				// Recomputed on every move so dragging an eye re-rotates the mouth and chin
				// markers.
				computeAngle();
				centerHud();
				mLastTouchDown.x = x;
				mLastTouchDown.y = y;
				break;
			}
		}
		return handled;
	}

	/**
	 * sync HUD 
	 */
	void centerHud() {
		// Matches the main view, where only mouth and chin markers are rotated.
		float drawAngle = 0;
		if(mMovingPoint == mPtChin || mMovingPoint == mPtMouth){
			drawAngle = mAngle;
		}
		mHudView.setLabel(mCurrentLabel);
		mHudView.centerOn(mMovingSelector, mMovingPoint ,drawAngle, mBackgroundImage);
		// layout the hudview above the point being moved
		if (mHudView.mCenterPoint != null && mHudView.getVisibility() == VISIBLE) {
			int x = Math.round(mHudView.mCenterPoint.x);
			int y = Math.round(mHudView.mCenterPoint.y);
			int w = mHudView.getMeasuredWidth();
			int h = mHudView.getMeasuredHeight();
			y -= (h + 30); //add some spacing
			x -= (w / 2);
			mHudView.layout(x, y, x + w, y + h);
		}
	}
	

	/**
	 * We are handling our own layout
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		//Do nothing ! ( hudView is laid out in centerHud)
	}

	/**
	 * set intrinsic bounds for a given set of drawable objects
	 */
	private void setDrawableIntrinsicBounds(Drawable... args) {
		// Example: a 40x30 drawable gets bounds (-20,-15,20,15); odd sizes lose a pixel to integer
		// division.
		for (Drawable d : args) {
			int w = d.getIntrinsicWidth();
			int h = d.getIntrinsicHeight();
			d.setBounds(new Rect(-w / 2, -h / 2, w / 2, h / 2));
		}
	}

	/**
	 * Compares squared distances, which preserves the ordering. The strict less-than gives ties to
	 * the earlier index, the left eye first.
	 */
	private void resolveNearestSelector(float x, float y) {
		float minDist = Float.MAX_VALUE;
		for (int i = 0, len = mAllPoints.length; i < len; i++) {
			PointF pt = mAllPoints[i];
			final float dist = (x - pt.x) * (x - pt.x) + (y - pt.y) * (y - pt.y);
			if (dist < minDist) {
				minDist = dist;
				mMovingPoint = pt;
				mMovingSelector = mAllSelectors[i];
				mCurrentLabel = mAllLabels[i];
			}
		}
	}

	/**
	 * Magnifier that draws the bitmap area around the centre point at 1.5x zoom, overlays the
	 * selector at matching scale and rotation, then draws a border and label.
	 */
	static class HUDView extends View {
		Bitmap mBmp = null;
		Drawable mSelector = null;
		PointF mCenterPoint = null;
		float mZoom = 1.5f;
		Paint mBorderPaint = new Paint();
		Rect mWorkDestRect, mWorkSrcRect;
		Matrix mMatrix;
		// label
		String mLabel;
		Paint mLabelPaint;
		int mHUDWidth, mHUDHeight;
		int mCacheWidth, mCacheHeight;
		/**
		 * Sizes in density-independent units, converted to pixels with the display density in the
		 * constructor.
		 */
		static final int HUD_HEIGHT = 100;
		static final int HUD_WIDTH = 230;
		static final int LABEL_TEXT_PAD = 2;
		static final int LABEL_TEXT_HEIGHT = 12;
		/** paint for drawing image */
		Paint mBmpPaint;
		/** angle in degrees */
		float mAngle;

		static final String LOG_TAG = HUDView.class.getSimpleName();

		public HUDView(Context context) {
			super(context);
			mBorderPaint.setARGB(255, 200, 200, 200);
			mBorderPaint.setStrokeWidth(3.5f);
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mWorkDestRect = new Rect();
			mWorkSrcRect = new Rect();
			mMatrix = new Matrix();
			// setup label
			mLabel = "none";
			mLabelPaint = new Paint();
			mLabelPaint.setARGB(255, 225, 225, 225);
			mLabelPaint.setAntiAlias(true);
			mLabelPaint.setTextSize(LABEL_TEXT_HEIGHT);
			// bitmap rendering
			mBmpPaint = new Paint();
			mBmpPaint.setFilterBitmap(true);
			// compute HUD size
			float density = 1f;
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay()
						.getMetrics(metrics);
				density = metrics.density;
			}
			// Example: density 1.5 gives 345x150 pixels.
			mHUDWidth = (int)(density * HUD_WIDTH + 0.5f);
			mHUDHeight = (int)(density * HUD_HEIGHT + 0.5f);
		}

		public void setLabel(String label) {
			if (mLabel != label) {
				mLabel = label;
				invalidate();
			}
		}

		public void centerOn(Drawable selector, PointF pt, float angle, Bitmap bmp) {
			mSelector = selector;
			mCenterPoint = pt;
			mBmp = bmp;
			mAngle = angle;
			invalidate();
		}

		void drawLabel(Canvas canvas) {
			final int width = mCacheWidth;
			float textWidth = mLabelPaint.measureText(mLabel);
			// Centres the text horizontally; the baseline sits at 12 + 2*2 = 16 px.
			final float boxStartX = (width - textWidth) / 2;
			canvas.drawText(mLabel, boxStartX + LABEL_TEXT_PAD,
					LABEL_TEXT_HEIGHT + LABEL_TEXT_PAD * 2f, mLabelPaint);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			final int w = mCacheWidth, h = mCacheHeight;
			canvas.save();

			mWorkDestRect.set(0, 0, w, h);
			if (mBmp != null) {

				// Half-extents of the source area: at 230x100 and zoom 1.5 they are about 76.67
				// and 33.33.
				float wd2 = w / mZoom / 2;
				float hd2 = h / mZoom / 2;
				mWorkSrcRect.set(Math.round(mCenterPoint.x - wd2),
						Math.round(mCenterPoint.y - hd2),
						Math.round(mCenterPoint.x + wd2),
						Math.round(mCenterPoint.y + hd2));
				mWorkDestRect.set(0, 0, w, h);
				// zoom into the area around the center point
				mMatrix.reset();
				// Translating first moves the source area's top-left to the origin; the scale that
				// follows stretches it to fill the view.
				mMatrix.postTranslate(-(mCenterPoint.x - wd2), -(mCenterPoint.y - hd2));
				mMatrix.postScale(mZoom, mZoom);
				canvas.drawBitmap(mBmp, mMatrix, mBmpPaint);
			} 
			if(mSelector != null){
				// After that transform the centre point maps to the view centre, so the selector
				// is drawn there.
				canvas.translate(w/2, h/2);
				canvas.rotate(mAngle);
				canvas.scale(mZoom, mZoom);
				mSelector.draw(canvas);
			}
			// Restoring first keeps the border and label free of the selector's rotation and
			// scale.
			canvas.restore();
			canvas.save();
			canvas.drawRect(mWorkDestRect, mBorderPaint);
			canvas.restore();
			drawLabel(canvas);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Cached for onDraw and drawLabel, which use these instead of querying the measured
			// size.
			mCacheWidth = resolveSize(mHUDWidth , widthMeasureSpec);
			mCacheHeight = resolveSize(mHUDHeight , heightMeasureSpec);
			setMeasuredDimension(mCacheWidth , mCacheHeight);
		}
	}
}
