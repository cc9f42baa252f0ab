/*
 * A single SQLite table that Counter.report adds to, ReportTask.shouldSend reads whole, and
 * ReportTask.isComplete cuts with removeUpTo after a final answer. Ids only grow, so cutting up to
 * the last id read removes exactly the rows that were sent and keeps rows added during the send.
 */
package com.yandex.metrica;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The reports not yet sent, kept in a database of the app's so that they outlive a restart.
 */
class ReportStorage extends SQLiteOpenHelper {
	/**
	 * One stored row; id is the cut point for removeUpTo.
	 */
	static final class Report {
		long id;
		String kind;
		String name;
		long time;
	}

	public ReportStorage(final Context context) {
		// Schema version 1; onUpgrade does nothing, so a version change would keep the table as it
		// is.
		super(context, "metrica_reports.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT makes SQLite never reuse an id, even after deletes, so a new row always
		// gets an id above every id already sent.
		db.execSQL("CREATE TABLE reports (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, name TEXT NOT NULL, time INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void add(final String kind, final String name, final long time) {
		final ContentValues values = new ContentValues();
		values.put("kind", kind);
		values.put("name", name);
		values.put("time", time);
		getWritableDatabase().insert("reports", null, values);
	}

	/**
	 * All stored reports, oldest first.
	 */
	public List<Report> load() {
		final List<Report> reports = new ArrayList<Report>();
		// Ordered by id, which is the order of insertion.
		final Cursor cursor = getReadableDatabase().query("reports", new String[]{"id", "kind", "name", "time"}, null, null, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				final Report report = new Report();
				report.id = cursor.getLong(0);
				report.kind = cursor.getString(1);
				report.name = cursor.getString(2);
				report.time = cursor.getLong(3);
				reports.add(report);
			}
		} finally {
			// Closed in finally, so the cursor is freed even if reading a row throws.
			cursor.close();
		}
		return reports;
	}

	/**
	 * Removes the reports up to and including the given id, which load returned last.
	 */
	public void removeUpTo(final long id) {
		// For example, load returns ids 5, 6 and 7 and a report added meanwhile gets 8;
		// removeUpTo(7) deletes 5 to 7 and leaves 8 for the next send.
		getWritableDatabase().delete("reports", "id <= ?", new String[]{String.valueOf(id)});
	}
}
