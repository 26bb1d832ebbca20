/*
 * Holds one first-level list entry: an image and a group name fixed at construction, plus an
 * optional tag.
 */
package com.caltalin.vurexlib;

import android.graphics.drawable.Drawable;

/* list data for the first level items */
public class ListViewGroupItem {		
	private Drawable mImage;
	private String mGroupName;
	/**
	 * Null until setTag assigns it.
	 */
	private Object mTag;		// additional info
	
	public ListViewGroupItem(Drawable image, String n) {
		mImage = image;
		mGroupName = n;
	}
	
	public Drawable getImage(){
		return mImage;
	}
	
	public String getGroupName() {
		return mGroupName;
	}
		
	public void setTag(Object data) {
		mTag = data;
	}
	
	public Object getTag() {
		return(mTag);
	}
}
