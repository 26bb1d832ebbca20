package com.galmenia.dxplayer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's MediaStore (the Android device's part) for the tests and the start: it answers every
 * query with the video rows given to register.
 */
public class MediaStoreStub extends ContentProvider {
    static final List<Object[]> ROWS = new ArrayList<>();
    static Cursor lastCursor;

    /** A row: title, display name, width, height, file path, resolution, duration (ms). */
    static void register(List<Object[]> rows) {
        ROWS.clear();
        ROWS.addAll(rows);
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media.DURATION });
        for (Object[] row : ROWS) {
            cursor.addRow(row);
        }
        lastCursor = cursor;
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
