/*
 * Stand-in for the image picker library com.asksira.bsimagepicker, which no registry serves here.
 * Only the members the app calls: a dialog listing the device's images from MediaStore, with
 * thumbnails drawn by the host's ImageLoaderDelegate; a tap picks one image, or in multi-select
 * mode toggles it, within the set maximum, and Done hands the chosen ones (at least the minimum)
 * to the host's OnMultiImageSelectedListener. Cancelling calls OnSelectImageCancelledListener.
 */
package com.asksira.bsimagepicker;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class BSImagePicker extends DialogFragment {

    public interface OnSingleImageSelectedListener {
        void onSingleImageSelected(Uri uri, String tag);
    }

    public interface OnMultiImageSelectedListener {
        void onMultiImageSelected(List<Uri> uriList, String tag);
    }

    public interface ImageLoaderDelegate {
        void loadImage(Uri imageUri, ImageView ivImage);
    }

    public interface OnSelectImageCancelledListener {
        void onCancelled(boolean isMultiSelecting, String tag);
    }

    private boolean multiSelect;
    private int minimumCount = 1;
    private int maximumCount = Integer.MAX_VALUE;
    private int barColor = android.R.color.white;
    private int textColor = android.R.color.black;
    private int overSelectTextColor = android.R.color.holo_red_dark;
    private boolean overSelectionMessage = true;

    private final List<Uri> images = new ArrayList<Uri>();
    private final List<Uri> selected = new ArrayList<Uri>();
    private TextView tvCount;

    public static class Builder {
        private final BSImagePicker picker = new BSImagePicker();

        /** The provider authority serves the real library's camera; this stand-in has none. */
        public Builder(String providerAuthority) {
        }

        public Builder isMultiSelect() {
            picker.multiSelect = true;
            return this;
        }

        public Builder setMinimumMultiSelectCount(int count) {
            picker.minimumCount = count;
            return this;
        }

        public Builder setMaximumMultiSelectCount(int count) {
            picker.maximumCount = count;
            return this;
        }

        public Builder setMultiSelectBarBgColor(int colorRes) {
            picker.barColor = colorRes;
            return this;
        }

        public Builder setMultiSelectTextColor(int colorRes) {
            picker.textColor = colorRes;
            return this;
        }

        public Builder setOverSelectTextColor(int colorRes) {
            picker.overSelectTextColor = colorRes;
            return this;
        }

        public Builder disableOverSelectionMessage() {
            picker.overSelectionMessage = false;
            return this;
        }

        public BSImagePicker build() {
            return picker;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Cursor cursor = requireContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
            cursor.close();
        }

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(requireContext());
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return images.size();
            }

            public Object getItem(int position) {
                return images.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(parent.getContext());
                image.setMinimumHeight(200);
                image.setAlpha(selected.contains(images.get(position)) ? 0.4f : 1f);
                ((ImageLoaderDelegate) requireActivity()).loadImage(images.get(position), image);
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
                ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
            }
        });
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        if (multiSelect) {
            LinearLayout bar = new LinearLayout(requireContext());
            bar.setBackgroundColor(getResources().getColor(barColor));
            tvCount = new TextView(requireContext());
            bar.addView(tvCount, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button done = new Button(requireContext());
            done.setText(android.R.string.ok);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selected.size() >= minimumCount) {
                        ((OnMultiImageSelectedListener) requireActivity()).onMultiImageSelected(new ArrayList<Uri>(selected), getTag());
                        dismiss();
                    }
                }
            });
            bar.addView(done);
            root.addView(bar);
            showCount();
        }
        return root;
    }

    private void toggle(Uri uri) {
        if (!multiSelect) {
            ((OnSingleImageSelectedListener) requireActivity()).onSingleImageSelected(uri, getTag());
            dismiss();
        } else if (selected.contains(uri)) {
            selected.remove(uri);
        } else if (selected.size() < maximumCount) {
            selected.add(uri);
        } else if (overSelectionMessage) {
            Toast.makeText(requireContext(), "No more than " + maximumCount, Toast.LENGTH_SHORT).show();
        }
        if (multiSelect) {
            showCount();
        }
    }

    private void showCount() {
        tvCount.setText(selected.size() + " / " + maximumCount);
        tvCount.setTextColor(getResources().getColor(selected.size() >= maximumCount ? overSelectTextColor : textColor));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getActivity() instanceof OnSelectImageCancelledListener) {
            ((OnSelectImageCancelledListener) getActivity()).onCancelled(multiSelect, getTag());
        }
    }
}
