/*
 * Gives the whole process one helper for the SQLite database "scp" at version 1. Its create and
 * upgrade hooks are empty, so this class makes no tables.
 */
package com.tortario.signalchecklite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SignalCheckDbHelper extends SQLiteOpenHelper {
	private final static int mDbVersion = 1;
	private final static String mDbName = "scp";
	
	private static SignalCheckDbHelper sInstance;

	private SignalCheckDbHelper(Context context) {
		super(context, mDbName, null, mDbVersion);
	}
	
	/**
	 * The method is synchronized so that two threads cannot build two helpers. The application
	 * context it uses keeps the singleton from holding an activity.
	 */
	public static synchronized SignalCheckDbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SignalCheckDbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
	
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	
	
}
