package com.peldavio.fattybooth;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Wraps ExifInterface; loading this class throws RuntimeException if that platform class cannot be
 * found.
 */
public class ExifWrapper {
    static {
        try {
            Class.forName("android.media.ExifInterface");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Calling this forces the static initializer to run, so callers can detect availability early.
     */
    public static void checkAvailable() {
		// Does nothing, used to trigger static initializer
		return;
	}

	private ExifInterface mInstance;

    public ExifWrapper(String filePath) {
        // On IOException mInstance stays null and getAngle gives 0.
        try {
			mInstance = new ExifInterface(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Maps EXIF orientation to clockwise degrees: 90, 180 or 270; any other or missing tag, or an
     * unreadable file, gives 0.
     */
    public int getAngle() {
    	if (mInstance == null)
    		return 0;
    	int orientation = mInstance.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    	int rotate = 0;
    	switch(orientation)
    	{
    	case ExifInterface.ORIENTATION_ROTATE_90:
    		rotate = 90;
    		break;
    	case ExifInterface.ORIENTATION_ROTATE_180:
    		rotate = 180;
    		break;
    	case ExifInterface.ORIENTATION_ROTATE_270:
    		rotate = 270;
    		break;
    	}
    	return rotate;
    }
}
