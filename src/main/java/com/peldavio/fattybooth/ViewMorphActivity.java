/*
 * Shows a before and an after image, read from file paths in the launching intent, and lets the
 * user flip between them by shaking the device. onCreate loads the animations, wires the views,
 * then decodes both images and saves them through FileManager once, unless the intent says they
 * were already saved. onStart posts a repeating "shake" prompt on a growing delay until the first
 * shake and registers the accelerometer listener; onStop removes both. Tapping the image slides
 * the control bars in or out, and the buttons save the after image, go back, or share the image
 * now on screen.
 */
package com.peldavio.fattybooth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ViewMorphActivity extends Activity {
  public static final String LOG_TAG = ViewMorphActivity.class.getSimpleName();

  public static final int REQ_POST_FACEBOOK = 1;
  public static final int REQ_POST_TWITTER = 2;

  /**
   * Temporary JPEG in the external temp path; each email overwrites it with the image then on
   * screen.
   */
  public static final String EMAIl_TEMP_IMAGE = "fattybooth_email.jpg";

  /**
   * Delays in milliseconds: the first prompt appears after 5000, and each later delay grows by 1.5
   * times up to the 30000 cap.
   */
  public static final int PROMPT_SHAKE_DELAY = 5000;
  public static final int MAX_PROMPT_SHAKE_DELAY = 30000;
  View mTopBar;
  View mBottomBar;

  Button mSaveButton;
  Button mBackButton;
  ImageButton mFacebookButton;
  ImageButton mTwitterButton;
  ImageButton mEmailButton;

  TextView mShakePrompt;

  ImageView mImageView;
  boolean mShowingControlBars;

  Bitmap mBmpBefore = null;
  Bitmap mBmpAfter = null;
  String mBmpBeforePath = null;
  String mBmptAfterPath = null;
  /**
   * Holds the same reference as mBmpBefore or mBmpAfter, or null; getCurentShowingFileName and
   * onShake compare it by identity, not by content.
   */
  Bitmap mCurrentlyShowing = null;

  Animation mTopSlideDown;
  Animation mTopSlideUp;
  Animation mBottomSlideUp;
  Animation mBottomSlideDown;
  Animation mShakeAnimation;

  /**
   * Set by onShake and read by onStart, so the prompt timer is not restarted once the user has
   * shaken.
   */
  boolean mHasShook;
  /**
   * Delay for the next prompt posting; startPromptShakeTimer grows it after each post.
   */
  long mCurrentShakePromptDelay;
  Handler mShakePromptHandler;
  Runnable mShakePromptTask;

  FileManager mFileManager;
  ShakeListener mShakeListener;
  // accelerometer stuff for shaking to reveal effect
  Sensor mAccelerometer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Utils.makeFullScreen(this);
    mCurrentShakePromptDelay = PROMPT_SHAKE_DELAY;
    mFileManager = new FileManager(this);

    mShakePromptHandler = new Handler();
    mShakePromptTask = new PromptShakeTask(this);

    mShakeListener = new ShakeListener(this);
    mHasShook = false;

    // The order matters: findViewById in setupViews needs the layout, setupViews animates the bars
    // and so needs loadAnimations first, and showImage in initializeImages needs mImageView.
    setContentView(R.layout.view_morph);
    loadAnimations();
    setupViews();
    initializeImages();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Once the user has shaken, the prompt is not restarted on later starts; the sensor always is.
    // mHasShook is not saved in the bundle, so a recreated activity prompts again.
    if (!mHasShook) {
      startPromptShakeTimer();
    }
    SensorManager sensorManager =
        (SensorManager) getSystemService(SENSOR_SERVICE);
    mAccelerometer = sensorManager.getDefaultSensor
        (Sensor.TYPE_ACCELEROMETER);
    sensorManager.registerListener(mShakeListener, mAccelerometer,
        SensorManager.SENSOR_DELAY_GAME);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Always stops the prompt timer and the sensor; onStart registers the sensor again. Removing a
    // prompt that was never posted is harmless.
    stopPromptShake();
    SensorManager sensorManager =
      (SensorManager) getSystemService(SENSOR_SERVICE);
    sensorManager.unregisterListener(mShakeListener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only OK results show a toast, and only for the two posting request codes; any other code
    // leaves messageResId at 0. Non-OK results go to the superclass.
    if (resultCode == Activity.RESULT_OK) {
      int messageResId = 0;
      switch (requestCode) {
      case REQ_POST_FACEBOOK:
        messageResId = R.string.post_fb_sucess;
        break;
      case REQ_POST_TWITTER:
        messageResId = R.string.post_twitter_success;
        break;
      }
      if (messageResId != 0) {
          Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  void loadAnimations() {
    mTopSlideDown = AnimationUtils.loadAnimation(this, R.anim.top_slide_down);
    mTopSlideUp = AnimationUtils.loadAnimation(this, R.anim.top_slide_up);
    mBottomSlideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_slide_up);
    mBottomSlideDown = AnimationUtils.loadAnimation(this,
      R.anim.bottom_slide_down);
    mShakeAnimation = AnimationUtils.loadAnimation(this,
        R.anim.shake);
    // The interpolator repeats the shake animation's motion 250 times over the animation's
    // duration.
    CycleInterpolator interpolator = new CycleInterpolator(250);
    mShakeAnimation.setInterpolator(interpolator);
		mShakeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the prompt when the shake animation finishes; onPromptShake makes it
				// visible again on the next posting.
				mShakePrompt.setVisibility(View.INVISIBLE);
			}
		});
  }

  void setupViews() {
    mImageView = (ImageView)findViewById(R.id.image_view);
    mTopBar = findViewById(R.id.viewer_top_bar);
    mBottomBar = findViewById(R.id.viewer_bottom_bar);
    mSaveButton = (Button)findViewById(R.id.btn_save);
    mBackButton = (Button)findViewById(R.id.btn_back);
    mFacebookButton = (ImageButton)findViewById(R.id.btn_facebook);
    mTwitterButton = (ImageButton)findViewById(R.id.btn_twitter);
    mEmailButton = (ImageButton)findViewById(R.id.btn_gmail);
    mShakePrompt = (TextView)findViewById(R.id.txt_shake_prompt);
    mImageView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Consuming ACTION_DOWN keeps the rest of the gesture on this view, but only the down
        // event toggles, so each touch flips the bars once.
        boolean consumed = false;
        // only capture first down motion
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          setShowControlBars(!mShowingControlBars);
          consumed = true;
        }
        return consumed;
      }
    });
    mSaveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSave();
      }
    });
    mBackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onGoBack();
      }
    });

    mFacebookButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(ViewMorphActivity.this,
            PostFacebookActivity.class);
        // Passes the file path, not the bitmap, of whichever image is currently shown.
        intent.putExtra(Utils.KEY_POST_BITMAP, getCurentShowingFileName());
        startActivityForResult(intent, REQ_POST_FACEBOOK);
      }
    });

    mTwitterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String fileName = getCurentShowingFileName();
        Intent intent = new Intent(ViewMorphActivity.this,
          PostTwitterActivity.class);
        intent.putExtra(Utils.KEY_POST_BITMAP, fileName);
        startActivityForResult(intent, REQ_POST_TWITTER);
      }
    });

    mEmailButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!Utils.checkExternalStorage()) {
          Toast t = Toast.makeText(ViewMorphActivity.this,
              R.string.need_sd_send_email, Toast.LENGTH_SHORT);
          t.show();
          return;
        }
        String filePath = Utils.externalTempPath(EMAIl_TEMP_IMAGE);
        // Writes the image currently on screen, which may be the before image, to the temp file
        // before the chooser opens.
        Utils.writeImagExternal(mCurrentlyShowing, filePath);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
            "Fatty fat fat");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        intent.putExtra(android.content.Intent.EXTRA_TEXT,
            "Enjoy the photo");
        startActivity(Intent.createChooser(intent, "Email:"));
      }
    });

    // mShowingControlBars starts as false, so this call slides the bars in rather than being
    // ignored.
    setShowControlBars(true);
  }

  String getCurentShowingFileName() {
    // Compares references. Any value other than mBmpBefore, including null while mBmpBefore is
    // set, yields the after path.
    return ((mCurrentlyShowing == mBmpBefore)
        ? mBmpBeforePath : mBmptAfterPath);
  }

  void setShowControlBars(boolean show) {
    // Repeated calls with the same value do nothing; clearAnimation cancels a slide that is still
    // running before the opposite slide starts.
    if (mShowingControlBars != show) {
      mShowingControlBars = show;
      mTopBar.clearAnimation();
      mBottomBar.clearAnimation();
      if (show) {
        mTopBar.startAnimation(mTopSlideDown);
        mBottomBar.startAnimation(mBottomSlideUp);
      } else {
        mTopBar.startAnimation(mTopSlideUp);
        mBottomBar.startAnimation(mBottomSlideDown);
      }
    }
  }

  void initializeImages() {
    Intent intent = getIntent();
    mBmpBeforePath = intent.getStringExtra(Utils.KEY_BEFORE_BITMAP);
    mBmptAfterPath = intent.getStringExtra(Utils.KEY_AFTER_BITMAP);
    // Asks for a collection before decoding two full bitmaps, to leave room for them.
    Runtime.getRuntime().gc();
    try {
      if (mBmpBeforePath != null) {
        // Recycles any earlier bitmap before replacing it; in the onCreate path both fields are
        // still null here.
        if (mBmpBefore != null) {
          mBmpBefore.recycle();
        }
        mBmpBefore = Utils.readImage(this, mBmpBeforePath);
      }
      if (mBmptAfterPath != null) {
        if (mBmpAfter != null) {
          mBmpAfter.recycle();
        }
        mBmpAfter = Utils.readImage(this, mBmptAfterPath);
        if (mBmpAfter != null)
          Log.d(LOG_TAG,
              "bmpAfter dimension is w: " + mBmpAfter.getWidth()
              + " h: " + mBmpAfter.getHeight());
      }
    } catch (OutOfMemoryError e) {
      // On running out of memory, the method returns without saving and without showing an image,
      // so mCurrentlyShowing stays null.
      Toast.makeText(this, "Ouch!! Your phone ran out of memory =( try close" +
                     " some other apps and restart fattybooth, don't worry," +
                     " your fatty images were saved properly", Toast.LENGTH_LONG).show();
      return;
    }
    String initialView = intent.getStringExtra(Utils.KEY_VIEW_BITMAP);
    // Shows the after image unless the intent's view key equals the KEY_BEFORE_BITMAP constant
    // itself.
    Bitmap initialViewBmp = mBmpAfter;
    if (initialView != null
        && initialView.equals(Utils.KEY_BEFORE_BITMAP)) {
      initialViewBmp = mBmpBefore;
    }

    boolean alreadySaved = intent
        .getBooleanExtra(Utils.KEY_BITMAP_ALREADY_SAVED, false);
    if (!alreadySaved) {
      mFileManager.saveResult(mBmpBefore, mBmpAfter);
      // Writes the flag back into the intent returned by getIntent, so later reads of that intent
      // skip the save.
      intent.putExtra(Utils.KEY_BITMAP_ALREADY_SAVED, true);
    }

    showImage(initialViewBmp);
  }

  void showImage(Bitmap bmp) {
    mCurrentlyShowing = bmp;
    mImageView.setImageBitmap(bmp);
  }

  void startPromptShakeTimer() {
     // Removes any pending post first, so that at most one prompt is waiting.
     stopPromptShake();
    mShakePromptHandler.postDelayed(mShakePromptTask,
        mCurrentShakePromptDelay);
    // The delay just posted is the old value. Compound assignment truncates to long, so the posted
    // delays run 5000, 7500, 11250, 16875, 25312, and then 30000 each time, because 37968 is
    // capped.
    mCurrentShakePromptDelay *= 1.5;
    mCurrentShakePromptDelay =
        Math.min(mCurrentShakePromptDelay, MAX_PROMPT_SHAKE_DELAY);
  }

  void onPromptShake() {
    mShakePrompt.setVisibility(View.VISIBLE);
    mShakePrompt.startAnimation(mShakeAnimation);
    // Reschedules itself, so prompts repeat until a shake or onStop removes the pending task.
    startPromptShakeTimer();
  }

  void stopPromptShake() {
    mShakePromptHandler.removeCallbacks(mShakePromptTask);
  }

  void onShake() {
    mHasShook = true;
    // Cancels the pending prompt; because mHasShook is now true, onStart will not post another
    // one.
    stopPromptShake();
    // Toggles between the two images: anything other than the after image switches to the after
    // image.
    if (mCurrentlyShowing == mBmpAfter) {
      showImage(mBmpBefore);
    } else {
      showImage(mBmpAfter);
    }
  }

  void onSave() {
    // Always inserts the after image into the media store, whichever image is on screen.
    MediaStore.Images.Media.insertImage(getContentResolver(), mBmpAfter,
      "result.jpg", "Fatty!");
    Toast t = Toast.makeText(this, R.string.save_success,
        Toast.LENGTH_SHORT);
    t.show();
  }

  void onGoBack() {
    Intent intent = new Intent(this, MainScreenActivity.class);
    // If MainScreenActivity is already in the task, the activities above it, including this one,
    // are finished and it comes to the front.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  /**
   * A static class holding an explicit activity reference; the handler posts this same instance
   * each time, so removeCallbacks can find it.
   */
  public static class PromptShakeTask implements Runnable {
    ViewMorphActivity mActivity;
    public PromptShakeTask(ViewMorphActivity activity) {
      mActivity = activity;
    }

    public void run() {
      mActivity.onPromptShake();
    }
  }

  public static class ShakeListener implements SensorEventListener {
    public static final String LOG_TAG = ShakeListener.class.getSimpleName();

    /**
     * Time of the last accepted shake, in milliseconds; 0 at first, so the first strong reading is
     * accepted.
     */
    long mLastShake;
    ViewMorphActivity mActivity;
    public ShakeListener(ViewMorphActivity activity) {
      mActivity = activity;
      mLastShake = 0;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
      /* we do nothing on accuracy changes */
    }

    public void onSensorChanged(SensorEvent event) {
      float x = event.values[0];
      float y = event.values[1];
      float z = event.values[2];

      long curTime = System.currentTimeMillis();

      // Ignores readings within 1000 ms of the last accepted shake, so one physical shake flips
      // the image only once.
      if ((curTime - mLastShake) > 1000) {
        // Magnitude of the acceleration vector, gravity included, so a device at rest reads about
        // 9.8 m/s².
        double shakeExtent = FloatMath.sqrt(
            x * x + y * y + z * z);
        // The threshold is 1.6 times standard gravity, about 15.7 m/s². For example, (10, 10, 5)
        // gives sqrt(225) = 15, which does not trigger, while (12, 10, 5) gives sqrt(269), about
        // 16.4, which does.
        if (shakeExtent > SensorManager.GRAVITY_EARTH * 1.6F) {
          mActivity.onShake();
          // Takes the timestamp after onShake returns, so the 1000 ms window starts after the
          // image swap.
          mLastShake = System.currentTimeMillis();
        }
      }
    }
  }
}
