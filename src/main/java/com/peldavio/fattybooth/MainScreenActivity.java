/*
 * Home screen with a grid of saved before/after pictures, a start button that opens
 * PickPictureActivity, and a help dialog. On first launch checkFirstRun sets a preference flag and
 * writes two bundled placeholder pairs into storage through FileManager. setupViews hands the
 * FileManager's bitmap list to the grid adapter by reference. onStart's refresh then refills that
 * same list, and notifyDataSetChanged redraws the grid. Tapping a cell opens ViewMorphActivity for
 * the pair that cell belongs to.
 */
package com.peldavio.fattybooth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.peldavio.fattybooth.view.SimpleImageView;

import java.util.List;

public class MainScreenActivity extends BaseActivity {

	static final String APP = "fattybooth";
	static final String HAS_RAN = "first_run";

	GridView mGridView;
	ImageButton mHelpButton;
	ImageGridAdatper mAdapter;

	FileManager mFileManager;

	public static final int DIALOG_HELP = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.makeFullScreen(this);
		setContentView(R.layout.main);

		mFileManager = new FileManager(this);
		// The seed files are written here in onCreate, so they are on disk before onStart's first
		// refresh reads the file list.
		checkFirstRun();

		ImageButton btnStart = (ImageButton) findViewById(R.id.btn_start);
		btnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MainScreenActivity.this,
						PickPictureActivity.class);
				MainScreenActivity.this.startActivity(intent);
			}
		});

		setupViews();
	}

	/**
	 * Only DIALOG_HELP is built here; any other id goes to the platform default.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_HELP:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.help_about);

			TextView tv = new TextView(this);
			SpannableString msg = new SpannableString(
					getText(R.string.help_about_msg));
			// Web addresses and e-mail addresses in the help text become spans. LinkMovementMethod
			// on the TextView is what makes tapping them open the link.
			Linkify.addLinks(msg, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			tv.setText(msg);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			tv.setTextColor(Color.WHITE);

			builder.setView(tv);
			builder.setCancelable(true);
			dialog = builder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	void checkFirstRun() {
		SharedPreferences prefs = getSharedPreferences(APP, MODE_PRIVATE);
		boolean hasRun = prefs.getBoolean(HAS_RAN, false);
		// The flag is committed before the placeholder files are written.
		if (!hasRun) {
			// store current run status
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(HAS_RAN, true);
			editor.commit();

			// write the placeholder images to storage
			FileManager.deflatePlaceHolders(this, new Integer[] {
					R.drawable.before_0, R.drawable.after_0,
					R.drawable.before_1, R.drawable.after_1 });
		}
	}

	/**
	 * The adapter holds the same List object that FileManager fills. refresh clears and refills it
	 * in place, so no second setBitmaps call is needed.
	 */
	void setupViews() {
		mGridView = (GridView) findViewById(R.id.images_grid);
		mHelpButton = (ImageButton) findViewById(R.id.btn_help);

		mAdapter = new ImageGridAdatper(this);

		mAdapter.setBitmaps(mFileManager.getBitmaps());

		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onItemClicked(position);
			}
		});

		mHelpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_HELP);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		mFileManager.refresh();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Grid cells follow the sorted file order, where even positions are before pictures and odd
	 * ones are after pictures. For example, position 3 gives before 2, after 3, and
	 * KEY_AFTER_BITMAP as the picture to view.
	 */
	void onItemClicked(int position) {
		int beforePosition, afterPosition;
		String viewKey;
		if (position % 2 == 0) {
			beforePosition = position;
			afterPosition = position + 1;
			viewKey = Utils.KEY_BEFORE_BITMAP;
		} else {
			viewKey = Utils.KEY_AFTER_BITMAP;
			beforePosition = position - 1;
			afterPosition = position;
		}

		String beforeFileName = mFileManager.getFileName(beforePosition);
		String afterFileName = mFileManager.getFileName(afterPosition);

		Intent intent = new Intent(this, ViewMorphActivity.class);
		intent.putExtra(Utils.KEY_BEFORE_BITMAP, beforeFileName);
		intent.putExtra(Utils.KEY_AFTER_BITMAP, afterFileName);
		intent.putExtra(Utils.KEY_VIEW_BITMAP, viewKey);
		intent.putExtra(Utils.KEY_BITMAP_ALREADY_SAVED, true);
		startActivity(intent);
	}

	void onItemLongClicked(int position) {
	}

	/**
	 * getCount is 0 until setBitmaps is called; getItem assumes the list is set.
	 */
	static class ImageGridAdatper extends BaseAdapter {
		Context mContext;
		List<Bitmap> mBitmaps;
		private Bitmap mPictureFrame;

		public ImageGridAdatper(Context context) {
			mContext = context;
			mBitmaps = null;
			mPictureFrame = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.picture_frame);
		}

		public void setBitmaps(List<Bitmap> bitmaps) {
			mBitmaps = bitmaps;

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mBitmaps == null ? 0 : mBitmaps.size();
		}

		@Override
		public Object getItem(int position) {
			return mBitmaps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleImageView view;
			// The frame overlay is set only when a cell is first created. Recycled cells keep it
			// and only swap the picture. All cells share the one decoded frame bitmap.
			if (convertView == null) {
				view = new SimpleImageView(mContext);
				view.setForegroundBitmap(mPictureFrame);
			} else {
				view = (SimpleImageView) convertView;
			}

			view.setBitmap((Bitmap) getItem(position));
			return view;
		}
	}
}
