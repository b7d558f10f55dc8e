/*
 * Opens a multi-select image picker as soon as it is created and hands the chosen images back to
 * its caller. The picker calls back into this activity to load thumbnails with Glide and to
 * deliver the final selection. The selection becomes a ';'-terminated list of file paths plus a
 * count, which onActivityResult passes to setResult before finishing.
 */
package ru.norrenor.develop.lirurssreader;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.asksira.bsimagepicker.BSImagePicker;
import com.bumptech.glide.Glide;

import java.util.List;

public class fg extends FragmentActivity implements
        BSImagePicker.OnSingleImageSelectedListener,
        BSImagePicker.OnMultiImageSelectedListener,
        BSImagePicker.ImageLoaderDelegate,
        BSImagePicker.OnSelectImageCancelledListener {
    public static class MyAsyncTaskPostMultiImage extends CustomAsyncTask<String, Void, String> {

        public MyAsyncTaskPostMultiImage(FragmentActivity activity) {
            super(activity);
        }

        @Override
        protected String doInBackground(String... arg) {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user may pick between one and ten images, and the over-selection message is turned
        // off.
        BSImagePicker multiSelectionPicker = new BSImagePicker.Builder("ru.norrenor.develop.lirurssreader")
                .isMultiSelect()
                .setMinimumMultiSelectCount(1)
                .setMaximumMultiSelectCount(10)
                .setMultiSelectBarBgColor(android.R.color.white)
                .setMultiSelectTextColor(R.color.primary_text)
                .setOverSelectTextColor(R.color.error_text)

                .disableOverSelectionMessage()

                .build();

        multiSelectionPicker.show(getSupportFragmentManager(), "picker");
    }

    @Override
    public void loadImage(Uri imageUri, ImageView ivImage) {
        // Each thumbnail the picker asks for is loaded asynchronously into the view it supplies.
        Glide.with(this).load(imageUri).into(ivImage);
    }

    @Override
    public void onMultiImageSelected(List<Uri> uriList, String tag) {
        Intent intent = new Intent();
        // File paths of the selected images, separated by ';'
        String mphoto = "";
        for (int i = 0; i < uriList.size(); i++) {
            String filePath = getPath(uriList.get(i));
            // Every path gets a trailing ';'. Paths "/a.jpg" and "/b.jpg" give "/a.jpg;/b.jpg;".
            mphoto += (filePath + ";");
        }
        intent.putExtra("result", mphoto);
        // "piclen" carries the number of selected URIs, which matches the number of ';'-terminated
        // entries.
        intent.putExtra("piclen", uriList.size());
        // The activity's own result handler is called directly. That method ignores both codes, so
        // 100 and 6 have no effect on the outcome.
        onActivityResult(100, 6, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any call, whether from the platform or from onMultiImageSelected, returns data with
        // RESULT_OK and closes the activity.
        setResult(RESULT_OK, data);

        finish();
    }

    public void onSingleImageSelected(Uri uri, String tag) {
    }

    @Override
    public void onCancelled(boolean isMultiSelecting, String tag) {

    }

    public String getPath(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        ContentResolver cr = getContentResolver();
        // The file path is read from the DATA column of the first row. If the resolver returns no
        // cursor, the result is null.
        Cursor cursor = cr.query(contentUri, proj, null, null, null);
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String s = cursor.getString(column_index);
        cursor.close();
        return s;
    }
}
