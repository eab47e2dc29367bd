/*
 * Static helpers for the app's bitmap work: decoding from resources, content URIs and private
 * files; rotating; and writing images as PNG or JPEG to app-private or external storage. Shared
 * static BitmapFactory.Options and Paint objects are set up once in the static initializer so
 * callers can reuse them instead of building new ones per decode or draw. Most read and write
 * methods catch I/O failures themselves, reporting them as a null bitmap or a false result rather
 * than throwing.
 */
package com.peldavio.fattybooth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {
    
    public static final String LOG_TAG = Utils.class.getName();

    /**
     * Key strings that share the package name as a prefix, so they cannot collide with keys from
     * other packages.
     */
    public static final String KEY_BEFORE_BITMAP = "com.peldavio.fattybooth.BEFORE_BITMAP";
    public static final String KEY_AFTER_BITMAP = "com.peldavio.fattybooth.AFTER_BITMAP";
    public static final String KEY_POST_BITMAP = "com.peldavio.fattybooth.POST_BITMAP";
    public static final String KEY_BITMAP_ALREADY_SAVED = "com.peldavio.fattybooth.BITMAP_ALREADY_SAVED";
    public static final String KEY_FACE_RECT = "com.peldavio.fattybooth.FACE_RECT";
    public static final String KEY_VIEW_BITMAP = "com.peldavio.fattybooth.VIEW_BITMAP";
    
    /**
     * Each shared options object is mutable, and decoding writes fields such as outWidth back into
     * it, so concurrent decodes using the same instance can overwrite each other's results.
     */
    public static final BitmapFactory.Options nonLeakOptions =
        new BitmapFactory.Options();
    public static final BitmapFactory.Options nonLeakSampleDownOptions =
        new BitmapFactory.Options();
    public static final BitmapFactory.Options nonLeak888Options =
        new BitmapFactory.Options();
    public static final BitmapFactory.Options decodeBoundsOptions =
        new BitmapFactory.Options();
    public static final Paint filteringPaint;
    public static final Paint transferPaint;
    
    /**
     * Each rectFor call overwrites this single instance, so a caller that keeps the returned Rect
     * will see it change on the next call.
     */
    static Rect sWorkRect = new Rect();       // shared work rect returned by rectFor
    
    static {
        
        // With inJustDecodeBounds set, a decode returns null and only fills outWidth and
        // outHeight, which lets callers measure an image before allocating its pixels.
        decodeBoundsOptions.inJustDecodeBounds = true;     // decodes just the bounds, not the full image
        decodeBoundsOptions.inPurgeable = true;
        decodeBoundsOptions.inScaled = false;
        // RGB_565 stores 2 bytes per pixel instead of 4, halving memory at the cost of the alpha
        // channel.
        decodeBoundsOptions.inPreferredConfig = Bitmap.Config.RGB_565;        //default is ARGB_8888
        
        filteringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        filteringPaint.setFilterBitmap(true);
        
    
        nonLeakOptions.inPurgeable = true;
        // inScaled false keeps resource bitmaps at their stored pixel size instead of scaling them
        // for screen density.
        nonLeakOptions.inScaled = false;
        
        nonLeak888Options.inPurgeable = true;
        nonLeak888Options.inScaled = false;
        nonLeak888Options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        
        nonLeakSampleDownOptions.inPurgeable = true;
        nonLeakSampleDownOptions.inDither = true;
        // A sample size of 2 halves each dimension, so a 2048x1536 source decodes to 1024x768, a
        // quarter of the pixels.
        nonLeakSampleDownOptions.inSampleSize = 2;
        nonLeakSampleDownOptions.inScaled = false;
        nonLeakSampleDownOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        
        transferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        transferPaint.setFilterBitmap(true);
        
    }

    
    /**
     * Rotate an image if required.
     * 
     * @param b Bitmap to rotate.
     * @param angle Angle in degrees to rotate the bitmap.
     * @return Returns a new bitmap rotated, a reference to the original,
     *         or null if the rotated bitmap could not be allocated.
     */
    public static Bitmap rotate(Bitmap b, int angle) {
        // An angle of 0 or a null bitmap falls through and is returned unchanged.
        if (angle != 0 && b!=null) {
            Matrix m = new Matrix();
            // Rotating about the centre means a 640x480 bitmap turned 90 degrees comes out as
            // 480x640 with no offset to correct.
            m.setRotate(angle, b.getWidth() / 2f, b.getHeight() / 2f);
            
            try {
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                // createBitmap can hand back the same object when nothing changes, so recycling
                // without this check would destroy the returned bitmap.
                if (b != b2) {
                   b.recycle();
                   b = b2;
                }
            }
            catch (OutOfMemoryError e) {
               // On allocation failure the original is not recycled, yet null is returned, so the
               // caller loses its reference to it.
               return null;
            }
        }
        return b;
    }
    
    public static Bitmap decodeBitmap(Context c, int resId, BitmapFactory.Options opts) {
        return BitmapFactory.decodeResource(c.getResources(), resId, opts);
    }
    
    public static Rect rectFor(Bitmap bmp) {
        sWorkRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
        return sWorkRect;
    }
    
    public static boolean writeImage(Context context, String fileName, Bitmap bmp, 
            Bitmap.CompressFormat format, int qualityHint) {
       boolean result=false;
       try {
          // MODE_PRIVATE creates or truncates the file in the app's private files directory,
          // readable later through readImage with the same name.
          FileOutputStream outStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
          bmp.compress(format, qualityHint, outStream);
          outStream.close();
          // Only reached when opening, compressing and closing all completed without an exception.
          result=true;
       }
       catch (FileNotFoundException e) {
          e.printStackTrace();
       }
       catch (IOException e) {
          e.printStackTrace();
       }
       
       return result;
    }
    
    public static boolean writeImagExternal(Bitmap bmp,  String fileName){
       // Shortcut that writes a JPEG at quality 90.
       return writeImageExternal(bmp, fileName, Bitmap.CompressFormat.JPEG, 
             90);
    }
    
    public static boolean writeImageExternal(Bitmap bmp, String fileName, 
          Bitmap.CompressFormat format, int quality) {
       boolean result=false;
       FileOutputStream fout=null;
       
       try{
          // The name is used as a full path, so callers typically pass a value built by
          // externalTempPath.
          fout = new FileOutputStream(new File(fileName));
          bmp.compress(format, quality, fout);          
          fout.close();
          result=true;          
       }
       catch (FileNotFoundException e){
          Log.e(LOG_TAG, "Unablet to write file FileNotFoundException "+fileName);
       }
       catch(IOException ioe){
          Log.e(LOG_TAG, "Unablet to write file IOException "+fileName);
       }
       return result;
    }
    
    public static boolean writeImage(Context context, String fileName, Bitmap bmp) {
       // PNG is lossless, so the quality hint of 100 has no effect on the output.
       return writeImage(context, fileName, bmp, Bitmap.CompressFormat.PNG, 100);
    }

    public static Bitmap readImage(Context context, String fileName) {
       BitmapFactory.Options opts = new BitmapFactory.Options();
       opts.inPurgeable = true;
       // A new options object per call avoids sharing decode results with other callers, unlike
       // the static options above.
       opts.inPreferredConfig = Bitmap.Config.RGB_565;

       return readImage(context, fileName, opts);
    }
    
    public static void writeImageFromResource(Context context, String fileName, Integer resourceId) {      
       // The decoded bitmap is passed straight to writeImage, which stores it as PNG under
       // fileName.
       Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resourceId);       
       Utils.writeImage(context, fileName, bmp);
    }
    
    public static Bitmap readImage(Context context, String fileName, BitmapFactory.Options opts) {
       Bitmap bmp=null;
       try {
          // A missing file is caught below and yields null instead of an exception.
          FileInputStream inStream = context.openFileInput(fileName);
          bmp=BitmapFactory.decodeStream(inStream, null, opts);
          // If decoding fails, bmp is null and is returned as it is.
          if (bmp != null)
             Log.i("Util", "loading bitmap width: "+bmp.getWidth()+" height: "+bmp.getHeight());
          inStream.close();          
       }
       catch (FileNotFoundException e) {
          e.printStackTrace();
       }
       catch(IOException ioe){
          ioe.printStackTrace();
       }
       return bmp;
    }
    
    public static Bitmap decodeBitmap(Context context, Uri uri, int sampleSize) {
        return Utils.decodeBitmap(context, uri, sampleSize, Bitmap.Config.RGB_565);
    }
    
    public static Bitmap decodeBitmap(Context context, Uri uri, int sampleSize,
	       Bitmap.Config bitmapConfig) 
    {
        Bitmap resultBmp = null;        
        try {
            // The stream comes from the ContentResolver, so content and file URIs from the gallery
            // or camera can both be read.
            InputStream inStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options readOpts = new BitmapFactory.Options();
            // Values of 1 or less decode at full size; 4 gives one sixteenth of the pixels.
            readOpts.inSampleSize = sampleSize;
            readOpts.inPreferredConfig = bitmapConfig;
            readOpts.inScaled = false;
            readOpts.inPurgeable = true;                        
            
            InputStream bufInStream = new PatchInputStream(inStream);
            resultBmp = BitmapFactory.decodeStream(bufInStream, null, readOpts);
            
            // Only the underlying stream is closed; the wrapping stream holds no further resource
            // that needs closing here.
            inStream.close();
        }
        catch (FileNotFoundException e) {
           e.printStackTrace();
        }
        catch(IOException ioe){
           ioe.printStackTrace();
        }
        
        return resultBmp;
     }
    
    public static boolean checkExternalStorage(){
       String state = Environment.getExternalStorageState();
       // Only a fully mounted, writable state counts; a read-only mount yields false.
       if (Environment.MEDIA_MOUNTED.equals(state))
          return true;
       else
          return false;
    }
    
    /**
     * Joins the external storage root and the given name, so "out.jpg" becomes that root followed
     * by "/out.jpg"; no check is made that storage is mounted.
     */
    public static String externalTempPath(String filename){
       return 
          Environment.getExternalStorageDirectory().getAbsolutePath()+
          File.separator + filename;
    }
    
    public static void deleteExternalFile(String filename){
    }
    
    /**
     * Make a Activity full screen
     */
    public static void makeFullScreen(Activity activity) {
        //Remove title bar
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Remove notification bar
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }
}
