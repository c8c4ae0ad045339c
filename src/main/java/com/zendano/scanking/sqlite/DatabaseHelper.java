/*
 * Creates and holds the app's SQLite schema: one history table with the saved files' name, path
 * and type code. SQLiteOpenHelper runs onCreate the first time a database is opened.
 */
package com.zendano.scanking.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database: table history lists the saved files (file: 1 = txt, 2 = doc, 3 = pdf). */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Callers pass the file name and version; the home screen and the tests both open
     * "scanking.db" at version 1.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: the home screen reads name, path and file by index 1, 2 and 3.
        db.execSQL("create table history (id integer primary key autoincrement, name text, path text, file integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
