/*
 * Keeps the local SQLite schema of one message table. Android calls onCreate on first open to run
 * CREATE_MESSAGE, and onUpgrade on a version change, which drops and rebuilds the table,
 * discarding stored rows.
 */
package com.jaltatix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteOpenHelper extends SQLiteOpenHelper {

	public MySQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_MESSAGE);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drop must come first because CREATE_MESSAGE lacks IF NOT EXISTS, so recreating over
		// the existing table would fail.
		db.execSQL("DROP TABLE tab_message");

		db.execSQL(CREATE_MESSAGE);
	}

	private final static String CREATE_MESSAGE = "create table tab_message (" +
			"id INTEGER primary key autoincrement, " +
			"otherId INTEGER default 0," +
			"myId INTEGER default 0," +
			"groupId INTEGER default 0," +
			"otherName TEXT default 0," +
			"groupName TEXT default 0," +
			"type INTEGER default 0," +
			"time TIMESTAMP," +
			"data BLOB," +
			"message TEXT)";
}
