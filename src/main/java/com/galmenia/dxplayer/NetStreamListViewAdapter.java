/*
 * Adapts a list of NetStreamInfo to a ListView, showing each entry's name in a row inflated from
 * layout_listview_netstream. The adapter keeps the list reference it is given rather than a copy,
 * so changes to that list appear once the view is redrawn.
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

public class NetStreamListViewAdapter extends BaseAdapter {
    private List<NetStreamInfo> mNetStreamList;
    private LayoutInflater mLayoutInflater;

    public NetStreamListViewAdapter(Context context, List<NetStreamInfo> streamInfo) {
        mNetStreamList = streamInfo;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mNetStreamList.size();
    }

    @Override
    public NetStreamInfo getItem(int position) {
        return mNetStreamList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift whenever an earlier entry is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Recycled rows reuse the holder stored in their tag, which avoids calling findViewById
        // again on every bind.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.layout_listview_netstream, null);
            holder = new ViewHolder();

            holder.mStreamName = (TextView) convertView.findViewById(R.id.text_stream_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NetStreamInfo streamItem = mNetStreamList.get(position);

        holder.mStreamName.setText(streamItem.getNetStreamName());

        return convertView;
    }

    class ViewHolder {
        ImageView mImage;
        TextView mStreamName;
    }
}
