/*
 * Feeds a ListView with one row per MediaFileInfo, showing its thumbnail and display name. It
 * holds the caller's list itself rather than a copy, so count and rows follow that list's current
 * contents.
 */
package com.galmenia.dxplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MediaFileListViewAdapter extends BaseAdapter {
	private List<MediaFileInfo> mMediaFileList;
	private LayoutInflater mLayoutInflater;
	
	public MediaFileListViewAdapter(Context context, List<MediaFileInfo> mediaList) {
		this.mMediaFileList = mediaList;
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mMediaFileList.size();
	}

	@Override
	public MediaFileInfo getItem(int position) {
		return mMediaFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		
		// A fresh row is inflated once and its two child views cached in a ViewHolder tag;
		// recycled rows reuse the holder instead of searching the view tree again.
		if(view == null) {
			view = mLayoutInflater.inflate(R.layout.layout_listview_mediafile, null);
			holder = new ViewHolder();
			holder.mThumbnailImage = (ImageView) view.findViewById(R.id.image_thumbnail);
			holder.mMediaName = (TextView) view.findViewById(R.id.text_media_name);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		
		MediaFileInfo mediaFile = mMediaFileList.get(position);
		holder.mThumbnailImage.setImageBitmap(mediaFile.getBitmapThumbnail());
		holder.mMediaName.setText(mediaFile.getDisplayName());
		
		return view;
	}

	class ViewHolder {
		ImageView mThumbnailImage;
		TextView mMediaName;
	} 
}
