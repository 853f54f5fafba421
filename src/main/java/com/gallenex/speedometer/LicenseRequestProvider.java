/*
 * Exposes one file to other apps, read-only, through openFile. Every URI, whatever its path, opens
 * the same File built from the static directory and fileName, so those statics must be set before
 * a reader opens it. The table operations do nothing: query and insert return null, and delete and
 * update report zero rows.
 */
package com.gallenex.speedometer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the licence request file that ManualLicensingActivity.requestLicense writes and shares as
 * content://com.example.androidbus.provider/<file>, read-only.
 */
public class LicenseRequestProvider extends ContentProvider {
	/**
	 * Both statics are read on each openFile call, and the URI passed in is ignored, so whatever
	 * they hold at open time is what gets served.
	 */
	public static File directory = null;
	public static String fileName = "";

	@Override
	public boolean onCreate() {
		// There is nothing to initialise; returning true tells the system that the provider
		// loaded.
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(directory, fileName),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// Reports a wildcard type, so a receiving app cannot learn the file's format from the
		// provider.
		return "*/*";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
