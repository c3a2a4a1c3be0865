package com.tt365;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * The device's media provider, which Robolectric lacks, as far as the program reaches it: a camera
 * request carrying a file Uri (the manifest targets 27, below 30) has the file scanned first
 * (MediaStore.scanFile); the host keeps no media database, so the scan answers the file's own Uri.
 */
public class MediaScanner extends ContentProvider {
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	public boolean onCreate() { return true; }
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
	public String getType(Uri uri) { return null; }
	public Uri insert(Uri uri, ContentValues values) { return null; }
	public int delete(Uri uri, String selection, String[] args) { return 0; }
	public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
