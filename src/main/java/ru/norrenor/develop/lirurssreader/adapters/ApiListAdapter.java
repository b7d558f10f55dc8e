/*
 * Binds api_rest_list_item objects to rows inflated from itemapi, filling four text views from the
 * item's getters. Rows are recycled through convertView, so every field is written on each bind
 * and no text from an earlier item stays visible.
 */
package ru.norrenor.develop.lirurssreader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.norrenor.develop.lirurssreader.R;
import ru.norrenor.develop.lirurssreader.objects.api_rest_list_item;

/**
 * A row an entry: title, author, date and number of comments.
 */
public class ApiListAdapter extends ArrayAdapter<api_rest_list_item> {

	private LayoutInflater inflater;

	public ApiListAdapter(Context context, ArrayList<api_rest_list_item> objects) {
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflating with the parent but attachToRoot false applies the row layout's own parameters
		// without adding the view to the list twice.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.itemapi, parent, false);
		api_rest_list_item item = getItem(position);
		((TextView) view.findViewById(R.id.tvTitle)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.tvAuthor)).setText(item.getAuthorName());
		((TextView) view.findViewById(R.id.tvPubDate)).setText(item.getDate());
		((TextView) view.findViewById(R.id.tvCountComments)).setText(item.getCountComments());
		return view;
	}
}
