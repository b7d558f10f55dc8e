/*
 * Shows one cursor row per list line with the platform's simple_list_item_1 layout. CursorAdapter
 * calls newView only when no recycled view is available and bindView for every row, so the
 * nickname is set in bindView; the cursor needs an _id and a NICKNAME column, as getFriendsList
 * returns.
 */
package ru.norrenor.develop.lirurssreader.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * FRIENDS rows, each showing its nickname.
 */
public class CustomCursorAdapter extends CursorAdapter {

	public CustomCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(cursor.getColumnIndexOrThrow("NICKNAME")));
	}
}
