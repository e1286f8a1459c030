/*
 * Exercises the download progress table's provider through the application's ContentResolver. It
 * covers insert, update by path, delete by path, and the refusal of another URI under the same
 * authority. rows renders the table in _id order as "path,threadid,downloadlength;" entries, so
 * each check compares the whole table as one string.
 */
package com.lemon.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Download progress rows through a ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadProviderTest {
    private static final Uri TABLE = Uri.parse("content://tqfangdai/tqfangdai");

    private static String rows(ContentResolver resolver) {
        StringBuilder text = new StringBuilder();
        // Ordering by _id keeps rows in insert order, so the expected strings stay stable.
        try (Cursor cursor = resolver.query(TABLE, new String[]{"path", "threadid", "downloadlength"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                text.append(cursor.getString(0)).append(',').append(cursor.getInt(1)).append(',').append(cursor.getLong(2)).append(';');
            }
        }
        return text.toString();
    }

    @Test
    public void insertQueryUpdateDeleteAndOtherUrisChangeNothing() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("path", "http://host/a.apk");
        values.put("threadid", 0);
        values.put("downloadlength", 10);
        // A fresh database numbers rows from 1, and insert returns the table URI with the new id
        // appended.
        assertEquals(Uri.withAppendedPath(TABLE, "1"), resolver.insert(TABLE, values));
        values.put("path", "http://host/b.apk");
        assertEquals(Uri.withAppendedPath(TABLE, "2"), resolver.insert(TABLE, values));

        ContentValues length = new ContentValues();
        length.put("downloadlength", 99);
        // The path=? selection matches one row, so only a's length becomes 99 and b keeps 10.
        assertEquals(1, resolver.update(TABLE, length, "path=?", new String[]{"http://host/a.apk"}));
        assertEquals("http://host/a.apk,0,99;http://host/b.apk,0,10;", rows(resolver));

        Uri other = Uri.parse("content://tqfangdai/other");
        // An unknown path gets null from insert and query and 0 from update and delete, and the
        // table stays as it was.
        assertNull(resolver.insert(other, values));
        assertEquals(0, resolver.update(other, length, null, null));
        assertEquals(0, resolver.delete(other, null, null));
        assertNull(resolver.query(other, null, null, null, null));
        assertEquals("http://host/a.apk,0,99;http://host/b.apk,0,10;", rows(resolver));

        // Deleting by b's path leaves only a, with its updated length.
        assertEquals(1, resolver.delete(TABLE, "path=?", new String[]{"http://host/b.apk"}));
        assertEquals("http://host/a.apk,0,99;", rows(resolver));
    }
}
