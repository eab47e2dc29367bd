package com.peldavio.fattybooth.math;

import android.graphics.Bitmap;

/**
 * method to perform color analysis of a given image
 * 
 */
public class ColorAnalyser {
	/**
	 * Reused buffer that sampleAround returns, so the next call overwrites what an earlier caller
	 * holds.
	 */
	float[] mWorkColor = new float[3];

	/**
	 * create a color matrix that replaces the color channels with constant
	 * offsets derived from the given color and scales the alpha channel
	 * 
	 * @param matchTo
	 *            the RGB channels in range of 0-1
	 * @param multAlpha
	 *            multiplier for the alpha channel
	 * @return 4x5 color-matrix
	 */
	public float[] getColorMatrix(float[] matchTo, float multAlpha) {
		// Each RGB offset is the channel scaled to 0-255 minus 120, floored at 0. For example, 0.8
		// gives 204 - 120 = 84 and 0.3 gives 76.5 - 120, clamped to 0. With zero RGB weights the
		// output colour is constant, and only alpha keeps any input, scaled by multAlpha.
		float[] c = matchTo;
        return new float[] { 		//R    G     B     A    CONST
				 0.f , 0.f , 0.f , 0.f , Math.max( c[0]*255 - 120.f , 0),
				 0.f , 0.f , 0.f , 0.f , Math.max( c[1]*255 - 120.f , 0),
				 0.f , 0.f , 0.f , 0.f , Math.max( c[2]*255 - 120.f , 0),
				 0.f , 0.f , 0.f , multAlpha, 0.f }; 
	}
        
	/**
	 * take the mean of some of the pixels around a point and return 
	 * the color value as floats. 
	 * @param bmp the bitmap 
	 * @param x center for sampling 
	 * @param y center for sampling
	 * @param neighborhood the radius of the block
	 * @return the color values of the sampled colors as floats: the float array holds 
	 * data in order of [r , g , b]
	 */
	public float[] sampleAround(Bitmap bmp , int x , int y , int neighborhood){
		double rSum = 0.0;
		double gSum = 0.0;
		double bSum = 0.0;
		long num = 0;
		// The window is clipped to the bitmap. If the point is far enough outside that no pixel is
		// left, num stays 0 and every channel comes out NaN.
		int startx = Math.max(0, x - neighborhood);
		int endx = Math.min(bmp.getWidth()-1, x + neighborhood);
		int starty = Math.max(0, y - neighborhood);
		int endy = Math.min(bmp.getHeight() - 1, y + neighborhood);
		for(int iy = starty ; iy <= endy ; iy++){
			for(int ix = startx ; ix <= endx ; ix++){
				// Masks out 8-bit channels from the packed ARGB int and normalizes them to 0-1;
				// alpha is ignored.
				rSum += (bmp.getPixel(ix, iy) >> 16 & 0xFF) / 255.0;
				gSum += (bmp.getPixel(ix, iy) >> 8 & 0xFF) / 255.0;
				bSum += (bmp.getPixel(ix, iy) & 0xFF)  / 255.0;
				num++;
			}
		}
		mWorkColor[0] = (float) (rSum / num);
		mWorkColor[1] = (float) (gSum / num);
		mWorkColor[2] = (float) (bSum / num);
		return mWorkColor;
	}
}
