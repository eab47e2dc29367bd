package com.peldavio.fattybooth.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.peldavio.fattybooth.Utils;

/**
 * A basic image view for scaling images
 * 
 * 
 */
public class SimpleImageView extends View {
	public static final String LOG_TAG = SimpleImageView.class.getSimpleName();
	Bitmap mBitmap, mForegroundBitmap;
	Context mContext;

	public SimpleImageView(Context context) {
		super(context);
		mContext = context;
		mBitmap = null;
		mForegroundBitmap = null;
	}

	/**
	 * The decoded bitmap is not recycled by this view when replaced.
	 */
	public void setImageResourceId(int resourceId) {
		Bitmap bmp = Utils.decodeBitmap(mContext, resourceId,
				Utils.nonLeakSampleDownOptions);
		setBitmap(bmp);
	}

	/**
	 * set a foreground bitmap (not recycled by this view)
	 * @param bmp The bmp to set (null to clear) 
	 */
	public void setForegroundBitmap(Bitmap bmp) {
		mForegroundBitmap = bmp;
		invalidate();
	}

	/**
	 * set the image bitmap (not recycled by this view)
	 * @param bmp The bmp to set (null to clear) 
	 */
	public void setBitmap(Bitmap bmp) {
		if (mBitmap != bmp) {
			mBitmap = bmp;
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A recycled bitmap is skipped, since other code may recycle it; the foreground is drawn
		// only when a background is present.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			canvas.save();
			float sx, sy;
			final float width = getMeasuredWidth(), height = getMeasuredHeight();
			// Scales each bitmap separately to fill the measured view, so the foreground may be
			// stretched differently from the background.
			sx = width / mBitmap.getWidth();
			sy = height / mBitmap.getHeight();
			canvas.scale(sx, sy);
			canvas.drawBitmap(mBitmap, 0, 0, Utils.filteringPaint);
			canvas.restore();
			canvas.save();
			if (mForegroundBitmap != null) {
				sx = width / mForegroundBitmap.getWidth();
				sy = height / mForegroundBitmap.getHeight();
				canvas.scale(sx, sy);
				canvas.drawBitmap(mForegroundBitmap, 0, 0,
						Utils.filteringPaint);
			}
			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mBitmap == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int preferredWidth, preferredHeight, actualWidth, actualHeight;
			preferredWidth = mBitmap.getWidth();
			preferredHeight = mBitmap.getHeight();
			actualWidth = resolveSize(preferredWidth, widthMeasureSpec);
			actualHeight = resolveSize(preferredHeight, heightMeasureSpec);

			// keep the bitmap's aspect ratio within the available space
			if (preferredWidth != actualWidth
					|| preferredHeight != actualHeight) {
				// Shrinks the other side by the smaller ratio to keep the aspect ratio. For
				// example, 400x300 into 200x300 gives ratio 0.5, so the result is 200x150.
				float widthRatio = (float) actualWidth / preferredWidth;
				float heightRaio = (float) actualHeight / preferredHeight;
				if (widthRatio < heightRaio) {
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					actualHeight = (int) (preferredHeight * widthRatio + 0.5);
				} else {
					actualWidth = (int) (preferredWidth * heightRaio + 0.5);
				}
			}
			setMeasuredDimension(actualWidth, actualHeight);
		}
	}
}
