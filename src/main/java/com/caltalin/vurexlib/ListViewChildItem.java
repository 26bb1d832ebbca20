/*
 * Holds one second-level list entry: image, name and a selected flag that stays changeable after
 * construction.
 */
package com.caltalin.vurexlib;

import android.graphics.drawable.Drawable;

/* list data for the second level items */
public class ListViewChildItem {		
	private Drawable mImage;
	private String mItemName;
	private boolean mState;			// selected
	/**
	 * Stays null until setTag is called, since the constructor leaves it unset.
	 */
	private Object mTag;			// additional info
	
	public ListViewChildItem(Drawable image, String n, boolean state) {
		mImage = image;
		mItemName = n;
		mState = state;
	}
	
	public Drawable getImage(){
		return mImage;
	}
	
	public String getItemName(){
		return mItemName;
	}
	
	public boolean getState(){
		return mState;
	}
		
	public void setState(boolean state){
		mState=state;
	}
	
	public void setTag(Object data) {
		mTag = data;
	}
	
	public Object getTag() {
		return(mTag);
	}
}
