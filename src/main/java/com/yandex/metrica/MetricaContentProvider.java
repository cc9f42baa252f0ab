/*
 * Answers every query, whatever its URI, projection, selection or order, with the stored startup
 * values as (key, value) rows read fresh from storage; the other operations change nothing and
 * return null or zero.
 */
package com.yandex.metrica;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives the stored startup values as (key, value) rows. It writes nothing.
 */
public class MetricaContentProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		// Nothing is loaded here; each query loads the values itself.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A new instance is read from storage on each query, so the rows show what any task has
		// saved, not an in-memory copy.
		final DeviceInfo.StartupParams params = new DeviceInfo.StartupParams();
		params.loadAll(getContext());
		final MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
		// A LinkedHashMap keeps fillMap's insertion order in the rows; AnalyticsTest expects four
		// rows once startup is done.
		for (final Map.Entry<String, String> entry : params.fillMap(new LinkedHashMap<String, String>()).entrySet()) {
			cursor.addRow(new Object[]{entry.getKey(), entry.getValue()});
		}
		return cursor;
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
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
