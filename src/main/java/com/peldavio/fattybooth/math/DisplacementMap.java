package com.peldavio.fattybooth.math;

import android.util.FloatMath;

/**
 * class to represent a displacement map
 * 
 */
public class DisplacementMap {
	public float mData[];
	public int mWidth, mHeight;
	public static final int DIR_X = 0;
	public static final int DIR_Y = 1;
	private float[] mWorkspacePoint;
	
	/**
	 * Instantiates a new displacement map.
	 *
	 * @param width the width
	 * @param height the height
	 * @param data interleaved x and y displacements, row by row
	 */
	public DisplacementMap(int width , int height , float[] data){
		// Reused result buffer for lookUpBilinear, so each call overwrites the previous result.
		mWorkspacePoint = new float[]{0 , 0};
		mWidth = width;
		mHeight = height;
		mData = data;
	}
	
	/**
	 * Look up the displacement at a point with bilinear interpolation.
	 *
	 * @param x the x
	 * @param y the y
	 * @return the float[] with the shifted x and y in indices 0 and 1 resp
	 */
	public float[] lookUpBilinear(float x , float y){
		// Floor and ceiling of the point. On an exact grid coordinate x0 == x1, so the corners
		// coincide and dx is 0. The int cast truncates toward zero, so for negative input it is
		// not the floor.
		int x1 = (int) FloatMath.ceil(x);
		int y1 = (int) FloatMath.ceil(y);
		int x0 = (int) x;
		int y0 = (int) y;
		final float dx = x - x0;
		final float dy = y - y0;
		mWorkspacePoint[0] = getBilinear(DIR_X ,dx , dy , x0 , y0 , x1 , y1); 
		mWorkspacePoint[1] = getBilinear(DIR_Y ,dx , dy , x0 , y0 , x1 , y1);
		return mWorkspacePoint;
	}
	
	
	/**
	 * Bilinear interpolation between four corner values.
	 *
	 * @param f00 the value at the top left corner
	 * @param f10 the value at the top right corner
	 * @param f01 the value at the bottom left corner
	 * @param f11 the value at the bottom right corner
	 * @param hfraction the horizontal fraction
	 * @param vfraction the vertical fraction
	 * @return the interpolated value
	 */
	static public float linearInterpolate4(float f00, float f10, float f01,
			float f11, float hfraction, float vfraction) {
		// Interpolates along the top edge and the bottom edge first, then blends the two
		// vertically.
		float a = f00 + (f10 - f00) * hfraction;
		float b = f01 + (f11 - f01) * hfraction;
		return (b - a) * vfraction + a;
	}
	
	/**
	 * Interpolates one displacement component between the given grid points.
	 *
	 * @param dir the component (DIR_X or DIR_Y)
	 * @param dx the horizontal fraction
	 * @param dy the vertical fraction
	 * @param x0 the left column
	 * @param y0 the top row
	 * @param x1 the right column
	 * @param y1 the bottom row
	 * @return the interpolated component
	 */
	private float getBilinear(int dir , float dx , float dy , int x0 , int y0 , int x1 , int y1){
		final float f00 = getAt(x0, y0, dir);
		final float f10 = getAt(x1, y0, dir);
		final float f01 = getAt(x0, y1, dir);
		final float f11 = getAt(x1, y1, dir);
		return linearInterpolate4(f00, f10, f01, f11, dx, dy);
	}
	
	/**
	 * Gets one displacement component at a grid point, 0 if out of range.
	 *
	 * @param x the column
	 * @param y the row
	 * @param dir the component (DIR_X or DIR_Y)
	 * @return the component value
	 */
	private float getAt(int x, int y, int dir) {
		// Each cell holds an (x, y) pair, so row y starts at y * width * 2. For example, width 4,
		// (x=1, y=2, dir=1) gives 2*8 + 1*2 + 1 = 19.
		int widthStride = mWidth * 2; //2 for vec with 2 components
		float val = 0.f;
		try{
			// Only an index past either end of the array throws and yields 0. An x outside
			// 0..width-1 is not caught but lands in a neighbouring row.
			val = mData[y * widthStride + x * 2 + dir];
		}catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return val;
	}
	
	/**
	 * Checks if is it within displacement map boundary.
	 *
	 * @param x the x
	 * @param y the y
	 * @return true, if is within
	 */
	public boolean isWithin(float x , float y){
		// Bounds are inclusive, 0..width-1 and 0..height-1, so ceil in lookUpBilinear stays on the
		// grid for points that pass.
		if( x < 0)
			return false;
		if(y <0)
			return false;
		if(x > (mWidth - 1))
			return false;
		if(y > (mHeight - 1))
			return false;
		else
			return true;
	}
}
