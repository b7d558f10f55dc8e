/*
 * Creates and rebuilds the SQLite schema for logins, users, feed sources, options, fetched feed
 * items and friends. SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when
 * the constructor's version is higher than the stored one. An upgrade drops every table and
 * recreates it, so all stored rows are lost.
 */
package ru.norrenor.develop.lirurssreader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {


	public DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);  
		  
	}  

	@Override  
	public void onCreate(SQLiteDatabase db) {  
		db.execSQL("create table LOGIN( _id integer primary key autoincrement,USERNAME  text,PASSWORD text,USERNAME2 text); ");
		db.execSQL("create table USERS( _id integer primary key autoincrement,USERNAME  text,LASTIN text,USERID text,JURL text,BBPASS text,USERNAME2 text); ");
		db.execSQL("create table RSS( _id integer primary key autoincrement,URL  text,NAME text, USER text, NAMEOUT text); ");
		db.execSQL("create table OPTIONS( _id integer primary key autoincrement,NUMLOAD  text, USER text, FASTLOAD text); ");
		// UNIQUE ON CONFLICT REPLACE on URL means inserting a row whose URL already exists deletes
		// the old row first, so reloading feeds or friends never duplicates a URL.
		db.execSQL("create table FEEDS( _id integer primary key autoincrement,DATEPOST  text, TITLE text,URL text UNIQUE ON CONFLICT REPLACE, USER text ); ");
		db.execSQL("create table FRIENDS( _id integer primary key autoincrement,NICKNAME  text, URL text UNIQUE ON CONFLICT REPLACE); ");
	}  

	@Override  
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  	

		Log.w("TaskDBAdapter", "Upgrading from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS LOGIN");
		db.execSQL("DROP TABLE IF EXISTS USERS");
		db.execSQL("DROP TABLE IF EXISTS RSS");
		db.execSQL("DROP TABLE IF EXISTS FEEDS");
		db.execSQL("DROP TABLE IF EXISTS OPTIONS");
		db.execSQL("DROP TABLE IF EXISTS FRIENDS");
		onCreate(db);
	}  

}
