package ru.norrenor.develop.lirurssreader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.norrenor.develop.lirurssreader.R;
import ru.norrenor.develop.lirurssreader.objects.api_rest_list_item;

/**
 * A row an entry: title, author, date and number of comments.
 */
public class ApiListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<api_rest_list_item> objects;

	public ApiListAdapter(Context context, ArrayList<api_rest_list_item> objects) {
		inflater = LayoutInflater.from(context);
		this.objects = objects;
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.itemapi, parent, false);
		api_rest_list_item item = objects.get(position);
		((TextView) view.findViewById(R.id.tvTitle)).setText(item.getTitle());
		((TextView) view.findViewById(R.id.tvAuthor)).setText(item.getAuthorName());
		((TextView) view.findViewById(R.id.tvPubDate)).setText(item.getDate());
		((TextView) view.findViewById(R.id.tvCountComments)).setText(item.getCountComments());
		return view;
	}
}
