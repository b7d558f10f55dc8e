/*
 * Binds Comment_item objects to itemcomment rows, recycling views through convertView. The
 * description goes through CustomExtendedListAdapter.html2text before display, and the date shows
 * as Date.toString output, or the text "null" when absent, because String.valueOf is used.
 */
package ru.norrenor.develop.lirurssreader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.norrenor.develop.lirurssreader.CustomExtendedListAdapter;
import ru.norrenor.develop.lirurssreader.R;
import ru.norrenor.develop.lirurssreader.objects.Comment_item;

/**
 * A row a comment: author, text, date, and in tvLink the comment's link or id, read on a tap.
 */
public class CommentAdapter extends ArrayAdapter<Comment_item> {

	private LayoutInflater inflater;

	public CommentAdapter(Context context, ArrayList<Comment_item> objects) {
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// All four fields are rewritten on every bind, so tvLink matches the row's item whenever
		// it is read after a tap.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.itemcomment, parent, false);
		Comment_item item = getItem(position);
		((TextView) view.findViewById(R.id.tvAuthor)).setText(item.getAuthor());
		((TextView) view.findViewById(R.id.tvDescription)).setText(CustomExtendedListAdapter.html2text(item.getDescr()));
		((TextView) view.findViewById(R.id.tvPubDate)).setText(String.valueOf(item.getPubDate()));
		((TextView) view.findViewById(R.id.tvLink)).setText(item.getLink());
		return view;
	}
}
