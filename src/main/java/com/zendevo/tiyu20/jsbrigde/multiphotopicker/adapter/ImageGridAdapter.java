/*
 * Feeds a grid from a caller-owned list of ImageItem, showing each image as a thumbnail with a
 * mark that reflects its isSelected flag. Selection is not changed here; whoever toggles
 * isSelected must notify the adapter so visible cells redraw with the new mark. Each getView call
 * decodes the file again through ImageFetcher.decodeScaled and falls back to a placeholder when
 * decoding returns null.
 */
package com.zendevo.tiyu20.jsbrigde.multiphotopicker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zendevo.tiyu20.R;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.model.ImageItem;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.util.ImageFetcher;

import java.util.List;

/**
 * A cell per image, marked when the image is selected.
 */
public class ImageGridAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<ImageItem> mDataList;

    public ImageGridAdapter(Context context, List<ImageItem> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled cell is passed in; both the picture and the mark are
            // reset below, so a recycled cell never keeps the previous item's state.
            convertView = View.inflate(mContext, R.layout.item_image_grid, null);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.pickers_grid_image);
        ImageView mark = (ImageView) convertView.findViewById(R.id.pickers_grid_mark);
        ImageItem item = mDataList.get(position);
        // 200 bounds the longer side: a 3000-pixel-wide image is sampled by 8 to 375 pixels,
        // because sampling by 16 would fall below 200.
        Bitmap bitmap = ImageFetcher.decodeScaled(item.sourcePath, 200);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setImageResource(R.drawable.pickers_image_placeholder);
        }
        mark.setImageResource(item.isSelected ? R.drawable.pickers_mark_on : R.drawable.pickers_mark_off);
        return convertView;
    }
}
