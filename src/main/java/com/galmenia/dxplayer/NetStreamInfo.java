/*
 * Mutable holder for a stream's display name and URL. The setters change the object in place, so
 * any list holding it sees the new values.
 */
package com.galmenia.dxplayer;

public class NetStreamInfo {
    protected String mNetStreamName;
    protected String mNetStreamURL;

    public NetStreamInfo(String name, String url) {
        mNetStreamName = name;
        mNetStreamURL = url;
    }

    public String getNetStreamName() {
        return mNetStreamName;
    }

    public String getNetStreamURL() {
        return mNetStreamURL;
    }

    public void setNetStreamName(String name) {
        mNetStreamName = name;
    }

    public void setNetStreamURL(String url) {
        mNetStreamURL = url;
    }
}
