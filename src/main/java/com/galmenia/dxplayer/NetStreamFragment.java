package com.galmenia.dxplayer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists saved network streams. They are stored in SharedPreferences under NetStream_0,
 * NetStream_1, ..., each as "name,url", with '%' and ',' in the name written as %25 and %2C.
 */
public class NetStreamFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, NetStreamMenuDialog.OnMenuClickListener, NetStreamAddDialog.OnSubmitEditListener {
    private List<NetStreamInfo> mNetStreamList = new ArrayList<NetStreamInfo>();

    private ListView mNetStreamListView;
    private NetStreamListViewAdapter mNetStreamListViewAdapter;

    private View mView;

    private SharedPreferences mPreference;
    private final String PREF_NETSTREAM_LIST = "NetStreamList";
    private final String KEY_NETSTREAM = "NetStream_";

    private NetStreamInfo mNetStreamInfo; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is loaded here and saved in onStop, so a process killed in the background
        // keeps the changes.
        mPreference = getActivity().getSharedPreferences(PREF_NETSTREAM_LIST, Activity.MODE_PRIVATE);
        loadNetStreamList();
    }

    @Override
    public void onStop() {
        super.onStop();

        saveNetStreamList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_netstream, container, false);

        mNetStreamListView = (ListView) mView.findViewById(R.id.listview_netstream);
        mNetStreamListView.setOnItemClickListener(this);
        mNetStreamListView.setOnItemLongClickListener(this);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The adapter wraps this same list object, so later edits show after invalidateViews
        // without a new adapter.
        mNetStreamListViewAdapter = new NetStreamListViewAdapter(getActivity(), mNetStreamList);
        mNetStreamListView.setAdapter(mNetStreamListViewAdapter);
    }

    private void loadNetStreamList() {
        mNetStreamList.clear();

        int streamCount = 0;

        // Reads consecutive keys until the first missing one, so a gap ends loading: with keys 0,
        // 1 and 3 only 0 and 1 are read.
        while (true) {
            String key = KEY_NETSTREAM + (streamCount++);
            String value = mPreference.getString(key, "");

            // 끝이면 루프를 벗어난다.
            if (value.equals("")) {
                break;
            }

            // The name holds no comma, so the first one ends it and the URL may hold commas.
            String[] values = value.split(",", 2);
            // 2개의 데이터를 가지지 않은 항목을 만나면 읽기를 멈춘다.
            if (values.length != 2) {
                break;
            }
            NetStreamInfo netStreamInfo = new NetStreamInfo(values[0].replace("%2C", ",").replace("%25", "%"), values[1]);
            // At this point in onCreate the list view does not exist yet, so nothing is
            // invalidated.
            addNetStreamInfo(netStreamInfo);
        }
    }

    private void saveNetStreamList() {
        SharedPreferences.Editor editor = mPreference.edit();
        // Clearing first drops stale keys: with 5 stored and 3 now, NetStream_3 and NetStream_4
        // are removed.
        editor.clear();

        for (int i = 0; i < mNetStreamList.size(); ++i) {
            NetStreamInfo netStreamInfo = mNetStreamList.get(i);

            String key = KEY_NETSTREAM + i;
            String value = netStreamInfo.getNetStreamName().replace("%", "%25").replace(",", "%2C") + "," + netStreamInfo.getNetStreamURL();
            editor.putString(key, value);
        }

        // commit writes synchronously before onStop returns.
        editor.commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // parent.getAdapter()가 Adapter를 반환하므로 강제 형변환
        // Adapter 안에서 getItem이 호출되면, List<NetStreamInfo> 안에서
        // get이 호출되는 형태
        // 해당하는 position의 NetStreamInfo 데이터가 값으로 들어 있다 
        NetStreamInfo netStreamInfo = (NetStreamInfo) parent.getAdapter().getItem(position);
        openNetStream(netStreamInfo);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembered so the menu, edit and delete callbacks act on the long-pressed entry.
        mNetStreamInfo = (NetStreamInfo) parent.getAdapter().getItem(position);

        NetStreamMenuDialog netStreamMenuDialog = new NetStreamMenuDialog();
        netStreamMenuDialog.mListener = this;
        netStreamMenuDialog.show(getFragmentManager(), "");

        return true;
    }

    public void addNetStreamInfo(NetStreamInfo netStreamInfo) {
        mNetStreamList.add(netStreamInfo);

        if (mNetStreamListView != null) {
            mNetStreamListView.invalidateViews();
        }
    }

    /**
     * True only if an entry other than streamInfo (compared by reference) has exactly this name,
     * so an edit may keep its own name.
     */
    public boolean isNetStreamInfoExist(String name, NetStreamInfo streamInfo) {
        // 기존의 스트림 정보중 현재 수정중인 데이터가 이미 입력된 스트림 정보와 중복되는지 검사
        for (int i = 0; i < mNetStreamList.size(); ++i) {
            // 수정 중인 데이터 자체가 아닌데 타이틀이 같으면 에러
            if (streamInfo != mNetStreamList.get(i) && mNetStreamList.get(i).getNetStreamName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void openNetStream(NetStreamInfo netStreamInfo) {
        Intent intent = new Intent(getActivity(), MediaPlayActivity.class);
        intent.putExtra("mediaType", "network");
        intent.putExtra("displayName", netStreamInfo.getNetStreamName());
        intent.putExtra("url", netStreamInfo.getNetStreamURL());
        startActivity(intent);
    }

    @Override
    public void onMenuClickListener(int menuId) {
        // 0: 열기, 1: 수정, 2: 삭제
        if (menuId == 0) {
            openNetStream(mNetStreamInfo);

        } else if (menuId == 1) {
            NetStreamAddDialog netStreamAddDialog = new NetStreamAddDialog(mNetStreamInfo);
            netStreamAddDialog.mEditListener = this;
            netStreamAddDialog.show(getFragmentManager(), "");

        } else if (menuId == 2) {
            YesNoDialog yesNoDialog = new YesNoDialog(); 
            yesNoDialog.mListener = new YesNoDialog.OnYesClickListener() {
                @Override
                public void onYesClickListener() {
                    // NetStreamInfo does not override equals, so this removes the remembered
                    // object itself.
                    mNetStreamList.remove(mNetStreamInfo);
                    mNetStreamInfo = null;
                    mNetStreamListView.invalidateViews();
                }
            };
            yesNoDialog.show(getFragmentManager(), "");
        }
    }

    @Override
    public void onSubmitEditListener(NetStreamInfo info, String name, String url) {
        // On a duplicate name the entry keeps its old name and URL and only a toast is shown.
        if (isNetStreamInfoExist(name, info) == false) {
            // 데이터가 업데이트 될때 리스트도 invalidateViews() 호출한다. 
            info.setNetStreamName(name);
            info.setNetStreamURL(url);
            mNetStreamListView.invalidateViews();
        } else {
            Toast.makeText(getActivity(), "같은 이름이 존재합니다", Toast.LENGTH_SHORT).show(); 
        }
    }
}
