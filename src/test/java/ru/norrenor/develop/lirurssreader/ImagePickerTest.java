/*
 * Registers a MediaStore provider with three images, opens fg, and checks the file paths and count
 * it returns for the images chosen in its picker. The provider answers the image list query with
 * ids, and any other query with one path built from the URI's last segment. fg's picker fragment
 * shows the images in a grid. Tapping two of them and pressing the second button of the bar under
 * the grid ends the activity with its result.
 */
package ru.norrenor.develop.lirurssreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** fg returns the paths of the images chosen in the picker. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /** The device's MediaStore with three images, newest first. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The list query returns ids 3, 2, 1 in that order.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                MatrixCursor images = new MatrixCursor(new String[] { MediaStore.Images.Media._ID });
                for (int id = 3; id > 0; id--) images.addRow(new Object[] { id });
                return images;
            }
            MatrixCursor image = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            // Any other URI counts as one image: a URI ending in 1 gives /sdcard/DCIM/img1.jpg.
            image.addRow(new Object[] { "/sdcard/DCIM/img" + uri.getLastPathSegment() + ".jpg" });
            return image;
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void chosenImagesPathsAreReturned() {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        fg picker = Robolectric.buildActivity(fg.class).setup().get();
        // Running the main looper lets the picker fragment show.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup dialog = (ViewGroup) picker.getSupportFragmentManager().findFragmentByTag("picker").getView();
        // The dialog's first child is the grid and its second is a button bar.
        GridView images = (GridView) dialog.getChildAt(0);
        assertEquals(3, images.getCount());
        // Row 2 holds id 1 and row 0 holds id 3, since the ids are listed from 3 down.
        Site.tap(images, 2);
        Site.tap(images, 0);
        ((ViewGroup) dialog.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The paths come in the order they were tapped, each followed by ";": img1, then img3.
        assertEquals("/sdcard/DCIM/img1.jpg;/sdcard/DCIM/img3.jpg;", shadowOf(picker).getResultIntent().getStringExtra("result"));
        assertEquals(2, shadowOf(picker).getResultIntent().getIntExtra("piclen", 0));
    }
}
