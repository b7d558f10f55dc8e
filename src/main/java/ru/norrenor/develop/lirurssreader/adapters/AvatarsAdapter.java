/*
 * Binds avatar objects to itemavatar rows, loading each image through the ImageLoader supplied by
 * the caller. Every row acts as a picker: its click listener captures the row's current item, sets
 * it as the owning activity's result and finishes that activity.
 */
package ru.norrenor.develop.lirurssreader.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import ru.norrenor.develop.lirurssreader.R;
import ru.norrenor.develop.lirurssreader.objects.avatar;

/**
 * A row an avatar image. A tap returns the avatar's code as the result "ac" and finishes the
 * activity.
 */
public class AvatarsAdapter extends ArrayAdapter<avatar> {

	private Activity activity;
	private ImageLoader imageLoader;

	public AvatarsAdapter(Activity activity, ImageLoader imageLoader, ArrayList<avatar> objects) {
		super(activity, 0, objects);
		this.activity = activity;
		this.imageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.itemavatar, parent, false);
		final avatar item = getItem(position);
		imageLoader.displayImage(item.getUrl(), (ImageView) view.findViewById(R.id.ivAvatar));
		// The listener is replaced on every bind, so a recycled row reports the item it now shows
		// rather than the one it was first built for.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("ac", item.getAc());
				activity.setResult(Activity.RESULT_OK, result);
				activity.finish();
			}
		});
		return view;
	}
}
