/*
 * Serves the file that LogWriter.getLogFile returns to other apps through a content URI. openFile
 * hands out a descriptor, query reports the file's name and size to OpenableColumns readers, and
 * insert, delete and update change nothing. Each call asks LogWriter afresh, so a file set later
 * is picked up.
 */
package com.ixvevex.ocmsshell;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Exposes the diagnostic log file (see LogWriter) read-only.
 */
public final class LogProvider extends ContentProvider {

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "text/plain"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = LogWriter.getLogFile();
        // Throws when LogWriter has no file or the file is not on disk yet, since there is nothing
        // to open.
        if (f == null || !f.exists()) throw new FileNotFoundException("no log file");
        // Read-only regardless of the requested mode.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = LogWriter.getLogFile();
        // With no log file there is no row to describe; a set path that is not on disk yet reports
        // size 0.
        if (f == null) return null;
        String name = f.getName();
        long size = f.exists() ? f.length() : 0;
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{ name, size });
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
