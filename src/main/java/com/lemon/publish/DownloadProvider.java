/*
 * Exposes the download table through a content provider. Every operation gets the database from
 * the helper built in onCreate, matches the URI against the one registered path, and touches the
 * table only on that match; otherwise it returns 0 or null.
 */
package com.lemon.publish;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DownloadProvider extends ContentProvider {
	private static UriMatcher uriMatcher;//内容匹配器
	private SQLiteOpenHelper dbHelper;//数据库的帮助类
	/**
	 * The authority and table name together form the only matching URI, so changing either changes
	 * the URI callers must use.
	 */
	public static String authority="tqfangdai";//授权者
	public static String tableName="tqfangdai";
	static{
		uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority,tableName,10);//当Uri为content://tqfangdai/tqfangdai时,返回匹配码10
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		int count=0;
		switch (uriMatcher.match(uri)) {//这里的match方法返回的是方法addURI注册的返回码
		case 10:
			count=db.delete(tableName, selection, selectionArgs);
			break;

		default:
			break;
		}
		// The number of rows deleted, 0 for a URI that does not match; update below does the same.
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		Uri row=null;
		switch (uriMatcher.match(uri)) {
		case 10:
			// Passing _id as the null-column hack lets empty ContentValues still insert a row;
			// insert returns -1 on failure, so row stays null.
			long id=db.insert(tableName, "_id", values);//调用SQLiteDatabase的insert方法，将ContentValues中的值插入
			if(id>=0) row=ContentUris.withAppendedId(uri, id);
			break;

		default:
			break;
		}
		// The new row's URI, or null when nothing was inserted.
		return row;
	}

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		dbHelper=new DownloadDbHelper(this.getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		Cursor cursor=null;
		switch (uriMatcher.match(uri)) {
		case 10:
			// No grouping or having; selection, its arguments and sortOrder are passed straight to
			// SQLite.
			cursor=db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
			break;

		default:
			break;
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		int count=0;
		switch (uriMatcher.match(uri)) {
		case 10:
			count=db.update(tableName, values, selection, selectionArgs);
			break;

		default:
			break;
		}
		return count;
	}
	

}
