/*
 * Shows a titled plain Dialog whose ListView lists the menu strings and, on a tap, reports the row
 * and closes itself.
 */
package com.galmenia.dxplayer;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Long-press menu of a saved stream. The tapped entry's position in netstream_menu_array
 * (0 open, 1 edit, 2 delete) goes only to the listener the caller set.
 */
public class NetStreamMenuDialog extends DialogFragment {
    /**
     * Null unless a caller assigns it; with null a tap still closes the menu but reports nothing.
     */
    OnMenuClickListener mListener;

    interface OnMenuClickListener {
        public void onMenuClickListener(int menuId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(getActivity());
        d.setContentView(R.layout.dialog_netstream_menu);

        ListView menuListView = (ListView) d.findViewById(R.id.listview_netstream_menu);
        // ArrayAdapter keeps the array order and the list has no header rows, so a row's position
        // equals its index in netstream_menu_array.
        menuListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.netstream_menu_array)));
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.onMenuClickListener(position);
                }
                // Dismissing on every tap, listener or not, lets one choice end the menu.
                NetStreamMenuDialog.this.dismiss();
            }
        });

        d.setTitle("네트워크 스트림");
        return d;
    }
}
