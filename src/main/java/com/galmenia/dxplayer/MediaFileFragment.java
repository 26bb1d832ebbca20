/*
 * Lists the device's external videos from MediaStore and opens the chosen one in
 * MediaPlayActivity. Each onStart refills the shared mMediaList from a fresh query and binds a new
 * adapter to it. A click sends the item's display name and path as extras, with mediaType set to
 * "file", which MediaPlayActivity reads to pick local playback.
 */
package com.galmenia.dxplayer;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class MediaFileFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static String TAG = MediaFileFragment.class.getSimpleName();
	
	private View mView;
	private ListView mMediaFileListView;
	private MediaFileListViewAdapter mMediaFileListViewAdapter;
	/**
	 * Owned here and handed by reference to the adapter; scanMediaFiles clears and refills it in
	 * place.
	 */
	private List<MediaFileInfo> mMediaList = new ArrayList<MediaFileInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_mediafile, container, false);
		
		mMediaFileListView = (ListView) mView.findViewById(R.id.listview_mediafile);
		mMediaFileListView.setOnItemClickListener(this);
		
		return mView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The scan finishes before the adapter is built, so the list shows the current query;
		// rescanning on every start picks up videos added while the screen was away.
		scanMediaFiles();
		mMediaFileListViewAdapter = new MediaFileListViewAdapter(getActivity(), mMediaList);
		mMediaFileListView.setAdapter(mMediaFileListViewAdapter);
	}
	
	private void scanMediaFiles() {
		mMediaList.clear();
		ContentResolver cr = getActivity().getContentResolver();
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] search_filter_arg = null;
		  
		// A null projection, selection and sort order return all columns of all rows in the
		// provider's default order.
		Cursor cur = cr.query(uri, null, null, search_filter_arg, null);
		// With no cursor the list stays empty, since it was cleared above.
		if (cur == null) { 
			return;
		}
			
		if (cur.moveToFirst()) {
			int index_title = cur.getColumnIndex(MediaStore.Video.Media.TITLE);
			int index_displayname = cur.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
			int index_width = cur.getColumnIndex(MediaStore.Video.Media.WIDTH);
			int index_height = cur.getColumnIndex(MediaStore.Video.Media.HEIGHT);
			int index_filepath = cur.getColumnIndex(MediaStore.Video.Media.DATA);
			int index_resolution = cur.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
			int index_duration = cur.getColumnIndex(MediaStore.Video.Media.DURATION);
	
			do {
				try {
					cur.getString(index_title);
					String displayname = cur.getString(index_displayname);
					cur.getInt(index_width);
					cur.getInt(index_height);
					String filepath = cur.getString(index_filepath);
					
					String resolution = cur.getString(index_resolution);
					String duration = cur.getString(index_duration);
					// Each MediaFileInfo also builds a thumbnail from the file here. A row whose
					// duration is null or not a number throws, is logged and left out, and the
					// loop moves on.
					mMediaList.add(new MediaFileInfo(displayname, filepath, resolution, Long.parseLong(duration)));
				}
				catch (Exception e) {
					Log.e(TAG, e.toString());
				}
			}
			while (cur.moveToNext());
		}    
		cur.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MediaFileInfo item = (MediaFileInfo) parent.getAdapter().getItem(position);
		System.out.println("selected file : " + item.getDisplayName());
		Intent i = new Intent(getActivity(), MediaPlayActivity.class);
		i.putExtra("mediaType", "file");
		i.putExtra("displayName", item.getDisplayName());
		i.putExtra("filepath", item.getFilepath());
		startActivity(i);
	}
}
