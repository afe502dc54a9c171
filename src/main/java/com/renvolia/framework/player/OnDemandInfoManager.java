/*
 * Stores each on-demand item's resume point (position and duration, by id) in a one-table SQLite
 * database behind a process-wide singleton. Callers must call openDb() before reading or writing.
 * Until then, and after closeDb(), getOnDemandInfo returns null and the update and reset methods
 * do nothing. Every data method is synchronized on the one instance. A database version change
 * drops and recreates the table, so saved resume points are lost.
 */
package com.renvolia.framework.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the resume point of each on-demand item, by id, in SQLite.
 */
public class OnDemandInfoManager extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ondemandinfo.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "ondemand_info";

    private static OnDemandInfoManager instance;

    private SQLiteDatabase db;

    private OnDemandInfoManager(Context context) {
        // Uses the application context, so the singleton does not hold on to an Activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized OnDemandInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new OnDemandInfoManager(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, position INTEGER, duration INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(database);
    }

    public synchronized void openDb() {
        // Also reopens a database that was closed elsewhere.
        if (db == null || !db.isOpen()) db = getWritableDatabase();
    }

    public synchronized void closeDb() {
        if (db != null) db.close();
        db = null;
    }

    public synchronized OnDemandInfo getOnDemandInfo(String id) {
        if (db == null || id == null) return null;
        try (Cursor cursor = db.query(TABLE, new String[]{"position", "duration"}, "id = ?", new String[]{id}, null, null, null)) {
            // id is the primary key, so there is at most one row. A missing id gives null.
            return cursor.moveToFirst() ? new OnDemandInfo(id, cursor.getInt(0), cursor.getInt(1)) : null;
        }
    }

    public synchronized void updateOnDemandInfo(String id, int position, int duration) {
        if (db == null || id == null) return;
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("position", position);
        values.put("duration", duration);
        // CONFLICT_REPLACE makes a second save for the same id overwrite the first, keeping one
        // row per id.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void reset() {
        if (db != null) db.delete(TABLE, null, null);
    }
}
