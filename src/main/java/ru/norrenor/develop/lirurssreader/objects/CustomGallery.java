/*
 * Image entry with URI, path, selection flag and sort order.
 */
package ru.norrenor.develop.lirurssreader.objects;

import android.net.Uri;

public class CustomGallery implements Comparable<CustomGallery> {
	public Uri PicUri;
	public String sdcardPath;
	public boolean isSeleted = false;
	public int order;

	@Override
	public int compareTo(CustomGallery another) {
		// Ascending: order 2 sorts before 5.
		return this.order - another.order;
	}

}
