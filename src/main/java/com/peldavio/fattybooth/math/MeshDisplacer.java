package com.peldavio.fattybooth.math;

import android.graphics.Matrix;

/**
 * Warps a picture with a bitmap mesh: the mesh points are moved by a displacement map made for a
 * template face, which a corrective matrix lays over the face that the user marked.
 */
public class MeshDisplacer {
	/** Cells of the displacement map, each MAP_CELL pixels of the template face */
	static final int MAP_SIZE = 33;
	/**
	 * 33 points 10 px apart span 320 px of the template face, 160 px either side of the map's
	 * centre.
	 */
	static final float MAP_CELL = 10f;
	/** Largest push of the jaw line in pixels of the template face */
	static final float JAW_PUSH = 60f;

	/** Places the chin-shadow image under the chin, turned and scaled with the face */
	public Matrix mChinShadowMat;
	/** Places the double-chin image under the chin, turned and scaled with the face */
	public Matrix mDoubleChinMat;

	float[] mTemplatePoints;
	Matrix mMapMatrix;
	DisplacementMap mMap;
	int mMeshWidth, mMeshHeight, mImageWidth, mImageHeight;

	/**
	 * The template face is where the markers start without a detected face: the 200 x 200 box
	 * around the display centre, so untouched markers give the identity.
	 */
	public MeshDisplacer(int width, int height) {
		final int xCenter = width / 2;
		final int yCenter = height / 2;
		// left eye, right eye, mouth and chin as PickFeatureView places them on that box
		mTemplatePoints = new float[] { xCenter - 50, yCenter, xCenter + 50, yCenter, xCenter,
				yCenter + 100, xCenter, yCenter + 160 };
		// the map covers the face from above the eyes to below the chin
		mMapMatrix = new Matrix();
		mMapMatrix.setScale(MAP_CELL, MAP_CELL);
		// Map point (0, 0) lands 160 px left of the display centre and 100 px above the eyes, so
		// the map reaches 60 px below the chin. For a 320 x 470 display that is x 0..320 and y
		// 135..455.
		mMapMatrix.postTranslate(xCenter - MAP_CELL * (MAP_SIZE - 1) / 2, yCenter - 100);
		mMap = new DisplacementMap(MAP_SIZE, MAP_SIZE, buildField());
		mChinShadowMat = new Matrix();
		mDoubleChinMat = new Matrix();
		mMeshWidth = mMeshHeight = 1;
		mImageWidth = width;
		mImageHeight = height;
	}

	/**
	 * Widens the lower face: cheeks, jaw and chin pushed out from the face's middle, most along
	 * the jaw line, fading to nothing at the map's edge. Vectors are in map cells.
	 */
	static float[] buildField() {
		float[] data = new float[MAP_SIZE * MAP_SIZE * 2];
		final float half = (MAP_SIZE - 1) / 2f;
		for (int my = 0; my < MAP_SIZE; my++) {
			for (int mx = 0; mx < MAP_SIZE; mx++) {
				// -1..1 across the map, 160 px of the template face; its centre is the face's middle,
				// 60 px below the eyes
				float u = (mx - half) / half;
				float v = (my - half) / half;
				// This is zero on every edge of the map, so moved points meet the unmoved ones
				// outside it without a seam.
				float fade = (1 - u * u) * (1 - u * u) * (1 - v * v) * (1 - v * v);
				// the jaw line is a circle 100 px around the face's middle
				float ring = (float) Math.sqrt(u * u + v * v) / 0.625f - 1;
				// 0.625 is 100 px of the 160 px half-span. ring is 0 on that circle, where jaw
				// peaks at 1.
				float jaw = (float) Math.exp(-ring * ring / 0.12f);
				// nothing moves above the eyes, all below the mouth
				float lower = Math.max(0, Math.min(1, (v + 0.375f) / 0.625f));
				// The push is in map cells: at most 6, and less away from the centre, where fade
				// drops. The vertical push is half the horizontal one.
				float push = JAW_PUSH / MAP_CELL * fade * jaw * lower;
				data[(my * MAP_SIZE + mx) * 2] = push * u;
				data[(my * MAP_SIZE + mx) * 2 + 1] = push * 0.5f * v;
			}
		}
		return data;
	}

	public void setMeshSize(int columns, int rows) {
		mMeshWidth = columns;
		mMeshHeight = rows;
	}

	public int getMeshWidth() {
		return mMeshWidth;
	}

	public int getMeshHeight() {
		return mMeshHeight;
	}

	public void setImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	/**
	 * The matrix that maps the template's points onto the user's (left eye, right eye, mouth and
	 * chin, x then y); places the chin overlays with it.
	 */
	public Matrix getCorrectiveMatrix(float[] points) {
		Matrix corrective = new Matrix();
		corrective.setPolyToPoly(mTemplatePoints, 0, points, 0, 4);
		// the overlays are 120 px wide, centred under the template chin
		mChinShadowMat.setTranslate(mTemplatePoints[6] - 60, mTemplatePoints[7] - 10);
		// Translate first in template coordinates, then apply corrective, so the overlays turn and
		// scale with the face.
		mChinShadowMat.postConcat(corrective);
		mDoubleChinMat.setTranslate(mTemplatePoints[6] - 60, mTemplatePoints[7]);
		mDoubleChinMat.postConcat(corrective);
		return corrective;
	}

	/** Appends to the mapping from the displacement map into the picture */
	public void appendMapMatrix(Matrix mat) {
		// mat acts after the mapping built so far. Calls pile up and nothing here resets them.
		mMapMatrix.postConcat(mat);
	}

	/**
	 * The (columns + 1) x (rows + 1) x, y pairs for Canvas.drawBitmapMesh: each mesh point of the
	 * picture moved by the map's vector there; points outside the map stay where they are.
	 */
	public float[] computeVerts() {
		float[] verts = new float[(mMeshWidth + 1) * (mMeshHeight + 1) * 2];
		Matrix toMap = new Matrix();
		mMapMatrix.invert(toMap);
		float[] pt = new float[2];
		int k = 0;
		for (int row = 0; row <= mMeshHeight; row++) {
			for (int col = 0; col <= mMeshWidth; col++) {
				// The cast comes before the division, so columns may fall on fractions and the
				// last lands on mImageWidth exactly. 320 px over 8 columns gives steps of 40.
				pt[0] = (float) col * mImageWidth / mMeshWidth;
				pt[1] = (float) row * mImageHeight / mMeshHeight;
				verts[k] = pt[0];
				verts[k + 1] = pt[1];
				toMap.mapPoints(pt);
				if (mMap.isWithin(pt[0], pt[1])) {
					// The vector is in map cells, so it is added in map space and then mapped back
					// through mMapMatrix, which scales and turns it with the face.
					float[] d = mMap.lookUpBilinear(pt[0], pt[1]);
					pt[0] += d[0];
					pt[1] += d[1];
					mMapMatrix.mapPoints(pt);
					verts[k] = pt[0];
					verts[k + 1] = pt[1];
				}
				k += 2;
			}
		}
		return verts;
	}
}
