/*
 * Keeps before/after picture pairs in the app's private file storage and loads them as bitmaps for
 * display. Only files whose names contain before_N or after_N count. updateFileList collects them
 * and sorts them by N, with before ahead of after. refresh rebuilds the bitmap list, at most LIMIT
 * entries, and fills slots past the stored files from mPlaceholders when that is set. saveResult
 * writes a new pair numbered one past the last and first deletes the oldest pairs to make room.
 * deflatePlaceHolders seeds resource images as pairs numbered from 0.
 */
package com.peldavio.fattybooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileManager {
	public static final String LOG_TAG = FileManager.class.getSimpleName();
	/**
	 * find() matches anywhere in the name, so "before_12.jpg" gives group 1 "before" and group 2
	 * "12", and the extensionless "after_0" also matches.
	 */
	static final Pattern FILE_NAME_PATTERN = Pattern.compile("(before|after)[_](\\d+)");
	public static final int LIMIT = 8;

	Context mAppContext;
	Integer[] mPlaceholders;

	List<String> mFileList;
	List<Bitmap> mBitmaps;

	public FileManager(Context context) {
		mAppContext = context;

		mFileList = new ArrayList<String>();
		mBitmaps = new ArrayList<Bitmap>();
		mPlaceholders = null;
	}

	public List<Bitmap> getBitmaps() {
		return mBitmaps;
	}

	/**
	 * Every bitmap is recycled and the list is dropped, so getBitmaps returns null afterwards.
	 */
	public void releaseAll() {
		if (mBitmaps != null) {
			for (Bitmap bmp : mBitmaps) {
				bmp.recycle();
			}
			mBitmaps = null;
		}
	}

	public void refresh() {
		mBitmaps.clear();

		updateFileList();

		int numPlaceHolders = 0;
		if (mPlaceholders != null)
			numPlaceHolders = mPlaceholders.length;

		// Example: 5 stored files and 2 placeholders give len = min(8, 7) = 7. Slots 5 and 6 then
		// have overflow 0 and 1 and take placeholders. With 8 or more files, only the first 8 in
		// sorted order are loaded.
		int len = LIMIT;
		if (mFileList.size() < LIMIT)
			len = Math.min(LIMIT, mFileList.size() + numPlaceHolders);

		for (int i = 0; i < len && i < LIMIT; ++i) {
			int overflow = i - mFileList.size();
			if (overflow >= 0) {
				mBitmaps.add(
						i,
						Utils.decodeBitmap(mAppContext,
								mPlaceholders[overflow],
								Utils.nonLeakSampleDownOptions));
			} else {
				String fileName = mFileList.get(i);
				mBitmaps.add(
						i,
						Utils.readImage(mAppContext, fileName,
								Utils.nonLeakSampleDownOptions));
			}
		}
	}

	public String getFileName(int position) {
		return mFileList.get(position);
	}

	public void saveResult(Bitmap before, Bitmap after) {
		// An empty list is re-read from storage so the numbering continues from files already
		// saved.
		if (mFileList.size() == 0) {
			updateFileList();
		}

		int index = 0;
		if (mFileList != null && mFileList.size() > 0) {
			// After sorting, the last name holds the highest number. For example, after_3.jpg
			// gives index 3, so the new pair is before_4.jpg and after_4.jpg. With no files, index
			// stays 0 and the first pair is numbered 1.
			Matcher m = FILE_NAME_PATTERN.matcher(mFileList
					.get(mFileList.size() - 1));
			m.find();
			String num = m.group(2);
			index = Integer.parseInt(num);
		}

		// delete older files until we have space to store a new file
		while (mFileList.size() >= LIMIT) {
			// Files are removed two at a time, one oldest pair. With 8 files, one pass leaves 6,
			// and adding the new pair brings the count back to 8.
			deleteFile(mFileList.remove(0));
			deleteFile(mFileList.remove(0));
		}

		index++;
		String newBefore = "before_" + index + ".jpg";
		String newAfter = "after_" + index + ".jpg";

		Utils.writeImage(mAppContext, newBefore, before, CompressFormat.JPEG,
				90);
		Utils.writeImage(mAppContext, newAfter, after, CompressFormat.JPEG, 90);

		mFileList.add(newBefore);
		mFileList.add(newAfter);
		
		Log.d(LOG_TAG, "writing file before_" + index + " and after_" + index);
	}

	private boolean deleteFile(String fileName) {
		Log.i(LOG_TAG, "deleting file " + fileName);
		return mAppContext.deleteFile(fileName);
	}

	private void updateFileList() {
		Log.i(LOG_TAG, "start updating file list");
		mFileList.clear();
		String[] fileList = mAppContext.fileList();

		for (String fName : fileList) {
			Matcher m = FILE_NAME_PATTERN.matcher(fName);
			if (m.find()) {
				mFileList.add(fName);
				Log.i(LOG_TAG, "file match found: " + fName);
			} else {
				Log.i(LOG_TAG, "file NO match: " + fName);
			}
		}

		// Numbers compare as integers, so before_10 sorts after before_9. On equal numbers before
		// comes first, which keeps each pair adjacent as before, after.
		Collections.sort(mFileList, new Comparator<String>() {
			public int compare(String x, String y) {
				Matcher mx = FILE_NAME_PATTERN.matcher(x);
				Matcher my = FILE_NAME_PATTERN.matcher(y);
				mx.find();
				my.find();

				int ix = Integer.parseInt(mx.group(2));
				int iy = Integer.parseInt(my.group(2));

				int val = 0;
				if (ix < iy) {
					val = -1;
				} else if (ix > iy) {
					val = 1;
				} else {
					String fx = mx.group(1);
					String fy = my.group(1);
					val = fx.equals(fy) ? 0 : fx.equals("before") ? -1 : 1;
				}
				return val;
			}
		});

		Log.i(LOG_TAG, "after reorganize " + mFileList);
	}

	/**
	 * placeHolders alternates before and after resource ids. An odd trailing id is ignored because
	 * length / 2 rounds down.
	 */
	public static void deflatePlaceHolders(
			Context context, Integer[] placeHolders) {

		int numPairs = placeHolders.length / 2;
		for (int i = 0; i < numPairs; ++i) {
			Integer beforeId = placeHolders[i * 2];
			Integer afterId = placeHolders[i * 2 + 1];
			Utils.writeImageFromResource(context,
					"before_" + i, beforeId);
			Utils.writeImageFromResource(context,
					"after_" + i, afterId);
		}
	}
}
