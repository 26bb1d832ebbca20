package com.galmenia.dxplayer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * Metadata for one video. The thumbnail is decoded eagerly in the constructor, so creating each
 * item reads a frame from the file.
 */
public class MediaFileInfo {
	protected String mDisplayName; // display name of media file
	protected String mFilepath; // full filepath of media file
	protected String mResolution; // resolution of media file
	protected long mDuration; // duration of media file
	protected Bitmap mBitmap; // thumbnail of media file
	
	public MediaFileInfo(String displayName, String filepath, String strResolution, long duration) {
		mDisplayName = displayName;
		mFilepath = filepath;
		mResolution = strResolution;
		mDuration = duration;
		// This is null when no frame can be extracted, and the row then shows no image.
		mBitmap = ThumbnailUtils.createVideoThumbnail(filepath, MediaStore.Video.Thumbnails.MINI_KIND);
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	public String getFilepath() {
		return mFilepath;
	}
	
	public String getResolution() {
		return mResolution;
	}
	
	public long getDuration() {
		return mDuration;
	}
	
	public Bitmap getBitmapThumbnail() {
		return mBitmap;
	}
}
