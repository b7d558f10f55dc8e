/*
 * Wraps the SQLite database login.db behind string-based reads and writes for its login, feed,
 * option, post and friend tables. Callers construct it, call open() to get the writable database
 * kept in db, run their queries, then close(); every method goes through db, so none works before
 * open(). Reads return plain values with fallbacks or live Cursors that the caller owns, and
 * writes that replace a row delete the old one before inserting.
 */
package ru.norrenor.develop.lirurssreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's tables (see DataBaseHelper): USERS, whose LASTIN is "0" for the last user who logged
 * in and "1" for the others; RSS, the saved feeds per user; OPTIONS; FEEDS; FRIENDS.
 */
public class LoginDataBaseAdapter {

	static final String DATABASE_NAME = "login.db";
	static final int DATABASE_VERSION = 1;

	private final DataBaseHelper dbHelper;
	/**
	 * Null until open() assigns it.
	 */
	private SQLiteDatabase db;

	public LoginDataBaseAdapter(Context context) {
		dbHelper = new DataBaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public LoginDataBaseAdapter open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		db.close();
	}

	public String getLastIn(String lastIn) {
		return getLastInColumn("USERNAME", lastIn);
	}

	public String getLastInUserID(String lastIn) {
		return getLastInColumn("USERID", lastIn);
	}

	public String getLastInBBPASS(String lastIn) {
		return getLastInColumn("BBPASS", lastIn);
	}

	public String getLastInJurl(String lastIn) {
		return getLastInColumn("JURL", lastIn);
	}

	/**
	 * Shared by the four getLastIn readers: among USERS rows whose LASTIN equals the argument, the
	 * highest _id wins, and "" comes back when none match. For example, with rows _id 3 and 7 both
	 * at LASTIN "0", getLastIn("0") returns the USERNAME of row 7.
	 */
	private String getLastInColumn(String column, String lastIn) {
		Cursor cursor = db.query("USERS", new String[] { column }, "LASTIN=?", new String[] { lastIn }, null, null, "_id DESC");
		String value = cursor.moveToFirst() ? cursor.getString(0) : "";
		cursor.close();
		return value;
	}

	/** Stores a login as the last one: its row gets LASTIN "0", every other row "1". */
	public void insertEntryUser(String userName, String userId, String jurl, String bbpass) {
		// Marking every row "1" first, then deleting any earlier row for this name, leaves one row
		// per user, and the inserted row is the only one with "0".
		ContentValues others = new ContentValues();
		others.put("LASTIN", "1");
		db.update("USERS", others, null, null);
		db.delete("USERS", "USERNAME=?", new String[] { userName });
		ContentValues values = new ContentValues();
		values.put("USERNAME", userName);
		values.put("LASTIN", "0");
		values.put("USERID", userId);
		values.put("JURL", jurl);
		values.put("BBPASS", bbpass);
		db.insert("USERS", null, values);
	}

	public void insertEntryRSS(String url, String name, String user) {
		ContentValues values = new ContentValues();
		values.put("URL", url);
		values.put("NAME", name);
		values.put("USER", user);
		db.insert("RSS", null, values);
	}

	/** The user's feeds: _id, URL, NAME. */
	public Cursor getRssList(String user) {
		return db.query("RSS", new String[] { "_id", "URL", "NAME" }, "USER=?", new String[] { user }, null, null, "_id");
	}

	/** The user's number of posts to load and fast load, "20" and "false" when not set. */
	public String[] getOptions(String user) {
		Cursor cursor = db.query("OPTIONS", new String[] { "NUMLOAD", "FASTLOAD" }, "USER=?", new String[] { user }, null, null, null);
		// Only the first matching row is read; setOptions keeps at most one row per user.
		String[] options = cursor.moveToFirst() ? new String[] { cursor.getString(0), cursor.getString(1) } : new String[] { "20", "false" };
		cursor.close();
		return options;
	}

	public void setOptions(String user, String numLoad, String fastLoad) {
		// Delete then insert works as an upsert keyed on USER, so saving twice still leaves a
		// single row.
		db.delete("OPTIONS", "USER=?", new String[] { user });
		ContentValues values = new ContentValues();
		values.put("USER", user);
		values.put("NUMLOAD", numLoad);
		values.put("FASTLOAD", fastLoad);
		db.insert("OPTIONS", null, values);
	}

	public void insertEntryFeed(String user, String title, String date, String url) {
		ContentValues values = new ContentValues();
		values.put("USER", user);
		values.put("TITLE", title);
		values.put("DATEPOST", date);
		values.put("URL", url);
		db.insert("FEEDS", null, values);
	}

	public void erasefriends() {
		db.delete("FRIENDS", null, null);
	}

	/** Stores each nickname with its "blogurl;name". */
	public void bulkInsert(HashMap<String, String> friends) {
		// All inserts share one transaction: if anything inside the loop throws, endTransaction
		// runs without setTransactionSuccessful and the whole batch is rolled back.
		db.beginTransaction();
		try {
			for (Map.Entry<String, String> friend : friends.entrySet()) {
				ContentValues values = new ContentValues();
				values.put("NICKNAME", friend.getKey());
				values.put("URL", friend.getValue());
				db.insert("FRIENDS", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Friends whose nickname starts with the prefix: _id, URL, NICKNAME. */
	public Cursor getFriendsList(String prefix) {
		// The prefix is a bound argument with % appended, so "an" matches "anna" and "andrei",
		// sorted by nickname; SQLite LIKE ignores ASCII case, and any % or _ typed in the prefix
		// still acts as a wildcard.
		return db.query("FRIENDS", new String[] { "_id", "URL", "NICKNAME" }, "NICKNAME LIKE ?", new String[] { prefix + "%" }, null, null, "NICKNAME");
	}
}
