/*
 * Lists images from the "mimages" string-list extra, one bare ImageView per row. onCreate
 * initializes the shared ImageLoader singleton with its default configuration only when nothing
 * has done so yet, and the adapter hands each row's address to that loader, which fills the view.
 */
package ru.norrenor.develop.lirurssreader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Shows the images whose addresses come in the extra "mimages".
 */
public class ImageGallery extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagegallery);

		final ImageLoader imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton, so this check keeps a second onCreate from
		// initializing it again.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
		ListView lvGallery = (ListView) findViewById(R.id.lvGallery);
		// Resource id 0 is never inflated, because getView builds each row itself.
		lvGallery.setAdapter(new ArrayAdapter<String>(this, 0, getIntent().getStringArrayListExtra("mimages")) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Every row is a plain ImageView made here, so a recycled view can be reused as
				// is; adjustViewBounds lets its height follow the image's aspect ratio.
				ImageView image = convertView != null ? (ImageView) convertView : new ImageView(getContext());
				image.setAdjustViewBounds(true);
				imageLoader.displayImage(getItem(position), image);
				return image;
			}
		});
	}
}
