/*
 * Hosts a navigation drawer whose two entries swap the main area between the local video list and
 * the network stream list, starting with the video list. Both fragments are created once in
 * onCreate and reused, and mCurrentFragment records which one is shown, so selectItem and
 * onCreateOptionsMenu agree on whether the add item is visible. A name and URL submitted in
 * NetStreamAddDialog come back through onSubmitAddListener into the stream fragment.
 */
package com.galmenia.dxplayer;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class MainActivity extends Activity implements NetStreamAddDialog.OnSubmitAddListener {
	private DrawerLayout mMainDrawerLayout;
	private ListView mMenuList;
	private String[] mMenuStrings;
	private ActionBarDrawerToggle mMainDrawerToggle;
	private MediaFileFragment mMediaFileFragment;
	private NetStreamFragment mNetworkStreamFragment;
	private Fragment mCurrentFragment;
	/**
	 * Set in onCreateOptionsMenu; selectItem toggles the add item through it, so the menu must
	 * exist before a drawer entry is picked.
	 */
	private Menu mMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// No fragment is restored from saved state: the list and dialog fragments get their
		// entries and listeners from this screen's fields, so the screen starts over as below.
		super.onCreate(null);
		setContentView(R.layout.activity_main);

		// Setup menu list in drawer
		mMainDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_main);
		mMenuList = (ListView) findViewById(R.id.list_menu);
		mMenuStrings = getResources().getStringArray(R.array.menu_array);
		mMenuList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, mMenuStrings));
		mMenuList.setOnItemClickListener(new DrawerItemClickListener());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		// Set up the actionBar toggle
		mMainDrawerToggle = new ActionBarDrawerToggle(this, mMainDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu();
			}
			
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};
		mMainDrawerLayout.setDrawerListener(mMainDrawerToggle);
		
		mMediaFileFragment = new MediaFileFragment();
		mNetworkStreamFragment = new NetStreamFragment();
        mCurrentFragment = mMediaFileFragment;
        FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.fragment_main, mCurrentFragment);
		ft.commit();
		
		getActionBar().setTitle(mMenuStrings[0]);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}
	
	/**
	 * Position 0 is the video list and 1 the stream list; other positions select nothing. Picking
	 * the entry already shown skips the replace, but the entry is still checked and the drawer
	 * closed, so a tap always dismisses the drawer.
	 */
	private void selectItem(int iIndex) {
		Fragment selectedFragment = null;
		switch(iIndex) {
		case 0:
			if(mCurrentFragment != mMediaFileFragment) {
				selectedFragment = mMediaFileFragment;
				// The add item applies only to the stream list, so it is hidden here and shown for
				// entry 1.
				mMenu.findItem(R.id.item_add).setVisible(false);
			}
            break;
		case 1:
			if(mCurrentFragment != mNetworkStreamFragment) {
				selectedFragment = mNetworkStreamFragment;
				mMenu.findItem(R.id.item_add).setVisible(true);
			}
            break;
		}
		if(selectedFragment != null) {
			mCurrentFragment = selectedFragment;
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.fragment_main, mCurrentFragment);
			ft.commit();
			getActionBar().setTitle(mMenuStrings[iIndex]);
		}
        mMenuList.setItemChecked(iIndex, true);
        mMainDrawerLayout.closeDrawer(mMenuList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_setup, menu);
		mMenu = menu;
		// Runs on each menu rebuild, so the add item is hidden again whenever the video list is
		// current.
		if(mCurrentFragment == mMediaFileFragment) {
			mMenu.findItem(R.id.item_add).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		
		int id = item.getItemId();
		// Setup and add are checked before the toggle, so the toggle only sees the remaining
		// items, such as the home button that opens the drawer.
		if (id == R.id.item_setup) {
			Intent i = new Intent(getApplicationContext(), SetupActivity.class);
			startActivity(i);
		}
		else if (id == R.id.item_add) {
			NetStreamAddDialog dlg = new NetStreamAddDialog();
			dlg.mAddListener = this;
			dlg.show(getFragmentManager(), "");
		}
		else if(mMainDrawerToggle.onOptionsItemSelected(item)) {
			retval = true;
		}
		else {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}
	
	public void onSubmitAddListener(String strName, String strURL) {
		// A new stream is added only when no stored entry has the same name; otherwise a short
		// toast reports the duplicate and the URL is dropped.
		if(mNetworkStreamFragment.isNetStreamInfoExist(strName, null) == false) {
			mNetworkStreamFragment.addNetStreamInfo(new NetStreamInfo(strName, strURL));
		}
		else {
			Toast.makeText(this, "같은 이름이 존재합니다", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mMainDrawerToggle.syncState();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    mMainDrawerToggle.onConfigurationChanged(newConfig);
	}
}
