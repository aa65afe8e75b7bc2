/*
 * Opens the SQLite database "myBookDB" at version 2 through SQLiteOpenHelper, creating the single
 * table mybookseting on first use. On an upgrade the table is dropped and created again, so its
 * stored rows are lost.
 */
package com.norronex.anna_ahmatova;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static int DB_VERSION = 2;
	
	public DBHelper(Context context) {
		super(context, "myBookDB", null, DB_VERSION);		
	}	
	
	@Override
	public void onCreate(SQLiteDatabase db) {		
		db.execSQL("create table mybookseting (id integer primary key autoincrement,type text,"+
				"language text,translated text,name_book text,title text,author text,year text," +
				"read integer,value integer,view_book integer,exist_assets integer,id_caption text);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// With DB_VERSION at 2, only the first clause can match, so a database at version 1 is
		// rebuilt; each later clause covers a single step up to version 8.
		if ((oldVersion <= 1 && newVersion == 2) ||
			(oldVersion <= 2 && newVersion == 3) ||
			(oldVersion <= 3 && newVersion == 4) ||
			(oldVersion <= 4 && newVersion == 5) ||
			(oldVersion <= 5 && newVersion == 6) ||
			(oldVersion <= 6 && newVersion == 7) ||
			(oldVersion <= 7 && newVersion == 8)) {	
			db.execSQL("DROP TABLE IF EXISTS mybookseting");
			db.execSQL("create table mybookseting (id integer primary key autoincrement,type text,"+
			"language text,translated text,name_book text,title text,author text,year text," +
			"read integer,value integer,view_book integer,exist_assets integer,id_caption text);");
		}		
	}
}
