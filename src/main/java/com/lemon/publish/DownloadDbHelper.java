/*
 * Creates the SQLite database file and its one table, one row per path and thread id holding a
 * download length.
 */
package com.lemon.publish;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库辅助类，创建数据库
 *
 */
public class DownloadDbHelper extends SQLiteOpenHelper{
	
	private static final int VERSION = 1;
	
	public DownloadDbHelper(Context context) {
		super(context, "tqfangdai.db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table tqfangdai(_id integer primary key autoincrement,path text,threadid integer,downloadlength integer)");
	}

	/**
	 * Empty, so raising VERSION leaves the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
