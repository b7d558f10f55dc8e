/*
 * Backs an expandable list of post objects. Each post is one group whose header shows its title, a
 * plain-text preview of its description and several other fields, and whose single child shows the
 * whole description as plain text. Both row kinds reuse recycled views through view holders kept
 * in the view's tag, and html2text strips HTML with Jsoup.
 */
package ru.norrenor.develop.lirurssreader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.jsoup.Jsoup;

import ru.norrenor.develop.lirurssreader.objects.post;

public class CustomExtendedListAdapter extends BaseExpandableListAdapter {

	private LayoutInflater inflater;
	private ArrayList<post> objects;

	public CustomExtendedListAdapter(Context context, ArrayList<post> objects) {
		inflater = LayoutInflater.from(context);
		this.objects = objects;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The child is the post itself; childPosition is ignored because every group has exactly
		// one child.
		return objects.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolderChild viewHolderChild;
		if (convertView == null) {
			viewHolderChild = new ViewHolderChild();
			// Inflated without a parent, and the holder is stored in the tag so recycled views
			// skip the lookups.
			convertView = inflater.inflate(R.layout.itemchild, null);
			viewHolderChild.tvDesc = (TextView) convertView
					.findViewById(R.id.tvDescription);
			convertView.setTag(viewHolderChild);
		} else {
			viewHolderChild = (ViewHolderChild) convertView.getTag();
		}
		viewHolderChild.tvDesc.setText(html2text(objects.get(groupPosition)
				.getDescr()));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Always one child per group, the full description.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return objects.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return objects.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		ViewHolderGroup viewHolderGroup;
		if (convertView == null) {
			viewHolderGroup = new ViewHolderGroup();
			// The header layout is looked up once per new view; a recycled view reuses the views
			// cached in its holder.
			convertView = inflater.inflate(R.layout.item, null);
			viewHolderGroup.tvTitle = (TextView) convertView
					.findViewById(R.id.tvTitle);
			viewHolderGroup.tvDescShort = (TextView) convertView
					.findViewById(R.id.tvDescription);
			viewHolderGroup.tvLink = (TextView) convertView
					.findViewById(R.id.tvLink);
			viewHolderGroup.tvPubDate = (TextView) convertView
					.findViewById(R.id.tvPubDate);
			viewHolderGroup.tvImg = (TextView) convertView
					.findViewById(R.id.tvImg);
			
			viewHolderGroup.tvJidPid = (TextView) convertView
					.findViewById(R.id.tvJidPid);
			viewHolderGroup.tvUrl = (TextView) convertView
					.findViewById(R.id.tvUrl);
			
			convertView.setTag(viewHolderGroup);
		} else {
			viewHolderGroup = (ViewHolderGroup) convertView.getTag();
		}
		viewHolderGroup.tvTitle.setText(objects.get(groupPosition).getTitle());
		String descr = objects.get(groupPosition).getDescr();
		// The preview cuts the raw HTML to at most 1000 characters before stripping tags, so tags
		// count toward the limit; a 1500-character description keeps its first 1000, a
		// 300-character one is kept whole.
		viewHolderGroup.tvDescShort.setText(html2text(descr.substring(0,
				Math.min(1000, descr.length()))));
		viewHolderGroup.tvLink.setText(objects.get(groupPosition).getPdaUrl());
		viewHolderGroup.tvPubDate.setText(objects.get(groupPosition)
				.getpubDate());
		viewHolderGroup.tvImg.setText(objects.get(groupPosition).getImages());
		viewHolderGroup.tvJidPid.setText(objects.get(groupPosition).getJidPid());
		viewHolderGroup.tvUrl.setText(objects.get(groupPosition).getUrl());
		
		return convertView;
	}

	private class ViewHolderGroup {
		TextView tvTitle;
		TextView tvDescShort;
		TextView tvLink;
		TextView tvPubDate;
		TextView tvImg;
		
		TextView tvJidPid;
		TextView tvUrl;
		
	}

	private class ViewHolderChild {
		TextView tvDesc;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Jsoup parses the string as an HTML document and text() returns its visible text without
	 * tags, with entities decoded and whitespace collapsed.
	 */
	public static String html2text(String html) {
		return Jsoup.parse(html).text();
	}
}
