/*
 * Tracks files in the app's private file storage in a SQLite table, with one row per filename
 * holding the time it was last saved and last read. saveFile and readFile record the time and then
 * open the stream, and getLastModified reads the save time back. Each method opens a database
 * through the helper and closes it before returning.
 */
package de.evlalia.ostarena;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class FileCacheDB {
	private static final String DB_NAME = "filecache_db";
    private static final int DB_VERSION = 1;
    
    private class DBHelper extends SQLiteOpenHelper {
    	 
        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }
     
        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is the rowid alias. filename has no unique constraint, so insertToCache deletes
            // before inserting to keep one row per name.
            String CREATE_FileCacheDB_TABLE = "CREATE TABLE filecache (" +
                    "id INTEGER PRIMARY KEY, filename TEXT, " +
                    "lastmodified INTEGER, lastread INTEGER)";
            db.execSQL(CREATE_FileCacheDB_TABLE);
        }
     
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and discards all recorded times.
            db.execSQL("DROP TABLE IF EXISTS filecache");
            onCreate(db);
        }
    }

    private DBHelper dbHelper;
    private Context context;
	
	public FileCacheDB(Context pcontext) {
		context = pcontext;
		dbHelper = new DBHelper(pcontext);
	}
	
	public FileOutputStream saveFile(String filename) throws IOException {
		insertToCache(filename);
		// The row is written before the stream opens, so lastmodified is the time writing began,
		// not the time it ended.
		return context.openFileOutput(filename, Context.MODE_PRIVATE);
	}
	
	public FileInputStream readFile(String filename) throws FileNotFoundException {
		// Reading a file that was never recorded updates no row and still opens the file.
		updateLastRead(filename);
		return context.openFileInput(filename);
	}
	
	public synchronized long getLastModified(String filename) {
		SQLiteDatabase readable_db = dbHelper.getReadableDatabase();
		String [] columns = {"lastmodified"};
		
		Cursor cursor = readable_db.query(
				"filecache",
	                columns,
	                "filename = ?", 
	                new String[] {filename},
	                null,
	                null,
	                null);
		
		try {
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
			// The database is closed even on the early return inside the try block.
			readable_db.close();
		}
		// 0 means no row exists for this filename.
		return 0;
	}
	
	private synchronized void insertToCache(String filename) {
		SQLiteDatabase writable_db = dbHelper.getWritableDatabase();
		
		// Replacing the row also clears lastread, since the new row sets only filename and
		// lastmodified.
		writable_db.delete(
				"filecache",
				"filename = ?",
                new String[] {filename});
		
		ContentValues vals = new ContentValues();
		Calendar now = Calendar.getInstance();
		vals.put("filename", filename);
		vals.put("lastmodified", now.getTimeInMillis());
		writable_db.insert("filecache", null, vals);
		writable_db.close();	
	}
	
	private synchronized void updateLastRead(String filename) {
		SQLiteDatabase writable_db = dbHelper.getWritableDatabase();
		ContentValues vals = new ContentValues();
		vals.put("lastread", Calendar.getInstance().getTimeInMillis());
		writable_db.update("filecache", vals, "filename = ?", new String[] {filename});
		writable_db.close();
	}
}
