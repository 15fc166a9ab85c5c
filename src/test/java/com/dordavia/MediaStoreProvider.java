/*
 * Lets tests that save through the media store write real files and find them again. insert
 * records a path and registers an output stream for the new row, and query turns a path back into
 * that row's id. Row ids are list positions plus one, so the order of inserts fixes each id.
 * install must run before the app touches MediaStore.
 */
package com.dordavia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's media store (authority "media"), which Robolectric lacks: an inserted
 * row names the file RELATIVE_PATH/DISPLAY_NAME under external storage, writes to the row's uri go
 * to that file, and a query finds rows by that path (the _data the app selects on).
 */
public class MediaStoreProvider extends ContentProvider {

    /**
     * Position i holds the path of row i + 1; rows are never removed, since delete does nothing.
     */
    private final List<String> paths = new ArrayList<>();

    public static void install() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        paths.add(file.getPath());
        // The id is the new list size, so the first insert gets id 1 and the second gets 2,
        // matching i + 1 in query.
        Uri row = ContentUris.withAppendedId(uri, paths.size());
        // Opening an output stream on the row's uri creates or overwrites the file; if the
        // directory is missing, FileOutputStream fails and the error is rethrown unchecked.
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID});
        for (int i = 0; i < paths.size(); i++) {
            // Only the first selection argument is compared, whatever the selection text says.
            // Null args give an empty cursor, and duplicate paths give several rows.
            if (args != null && paths.get(i).equals(args[0])) cursor.addRow(new Object[] {i + 1});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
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
