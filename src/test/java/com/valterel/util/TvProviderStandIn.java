/*
 * Keeps the Watch Next programs in a public in-memory list so tests can read them directly. insert
 * copies each row and gives it a new id counting up from 1 and the browsable flag. update and
 * delete find a row by the id at the end of the URI. query ignores selection and order and returns
 * every row with the asked columns. Every data method is synchronized on the provider, so a reader
 * of programs locks the same instance.
 */
package com.valterel.util;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Android TV's TV provider, for the Watch Next row only: its programs kept in memory. */
public class TvProviderStandIn extends ContentProvider {

    /**
     * Readers must hold the provider's lock, as the data methods do.
     */
    public final List<ContentValues> programs = new ArrayList<>();
    /**
     * The next id to hand out, never reused after a delete.
     */
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * A linear search by the id parsed from the URI's last segment. Every stored row has an _ID
     * because insert puts one.
     */
    private ContentValues row(Uri uri) {
        long id = ContentUris.parseId(uri);
        for (ContentValues v : programs) if (v.getAsLong(TvContract.WatchNextPrograms._ID) == id) return v;
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(projection);
        for (ContentValues v : programs) {
            Object[] values = new Object[projection.length];
            // A column a row lacks comes back as null in the cursor.
            for (int i = 0; i < projection.length; i++) values[i] = v.get(projection[i]);
            c.addRow(values);
        }
        return c;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The caller's values are copied, so later changes to them do not reach the stored row.
        ContentValues v = new ContentValues(values);
        v.put(TvContract.WatchNextPrograms._ID, nextId);
        v.put(TvContract.WatchNextPrograms.COLUMN_BROWSABLE, 1);
        programs.add(v);
        // The row's URI carries the id just used; the post-increment readies the next one.
        return TvContract.buildWatchNextProgramUri(nextId++);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues v = row(uri);
        // An unknown id updates nothing and reports 0 rows.
        if (v == null) return 0;
        v.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        // remove(null) returns false for an unknown id, so it reports 0 rows.
        return programs.remove(row(uri)) ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
