package org.siprop.opencv;

import android.graphics.Rect;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.imgproc.Imgproc;

/**
 * Replaces the JNI face detector with OpenCV's Java binding (org.openpnp:opencv): a Haar cascade
 * run on the equalised grey image.
 */
public class OpenCV {

	static {
		nu.pattern.OpenCV.loadLocally();
	}

	CascadeClassifier mClassifier;
	Mat mGrey;

	/** False when the cascade can't be read; the classifier is then empty. */
	public boolean initFaceDetection(String cascadePath) {
		mClassifier = new CascadeClassifier();
		return mClassifier.load(cascadePath);
	}

	/** Takes ARGB pixels, turns them grey and equalises them. */
	public boolean setSourceImage(int[] pixels, int width, int height) {
		byte[] grey = new byte[width * height];
		for (int i = 0; i < grey.length; i++) {
			int c = pixels[i];
			grey[i] = (byte) ((299 * (c >> 16 & 0xFF) + 587 * (c >> 8 & 0xFF) + 114 * (c & 0xFF)) / 1000);
		}
		Mat mat = new Mat(height, width, CvType.CV_8UC1);
		mat.put(0, 0, grey);
		mGrey = new Mat();
		Imgproc.equalizeHist(mat, mGrey);
		mat.release();
		return true;
	}

	/** The largest face in the pixels' coordinates, or null when there is none. */
	public Rect findSingleFace() {
		MatOfRect faces = new MatOfRect();
		mClassifier.detectMultiScale(mGrey, faces);
		Rect largest = null;
		for (org.opencv.core.Rect r : faces.toArray()) {
			if (largest == null || r.area() > largest.width() * largest.height()) {
				largest = new Rect(r.x, r.y, r.x + r.width, r.y + r.height);
			}
		}
		faces.release();
		return largest;
	}

	public void releaseFaceDetection() {
		if (mGrey != null) {
			mGrey.release();
			mGrey = null;
		}
		mClassifier = null;
	}
}
