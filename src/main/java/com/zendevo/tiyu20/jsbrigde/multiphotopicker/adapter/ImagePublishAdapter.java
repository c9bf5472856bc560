/*
 * Feeds a grid of chosen images plus one trailing cell with an add icon while fewer than MAX are
 * chosen. The add cell has no list entry behind it: getItem returns null for it and getView
 * recognises it by a position equal to the list size, so a click handler can tell it from an image
 * the same way.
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
 * The chosen images and, while there are fewer than 3, an "add" cell at position == size.
 */
public class ImagePublishAdapter extends BaseAdapter {

    /**
     * Bound on how many images are shown before the add cell disappears; it does not cap the list,
     * which getCount shows in full if it holds more.
     */
    private static final int MAX = 3;

    private final Context mContext;
    private final List<ImageItem> mDataList;

    public ImagePublishAdapter(Context context, List<ImageItem> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    private int getDataSize() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public int getCount() {
        // With two images the count is 3 (two images plus the add cell); with three it stays 3 and
        // no add cell is shown.
        return getDataSize() < MAX ? getDataSize() + 1 : getDataSize();
    }

    @Override
    public Object getItem(int position) {
        return position < getDataSize() ? mDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_publish, null);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.pickers_publish_image);
        // Reachable only while the list holds fewer than MAX items, because getCount adds the
        // extra position in just that case.
        if (position == getDataSize()) {
            image.setImageResource(R.drawable.pickers_add);
        } else {
            // Uses the same 200-pixel target as the picker grid, so a chosen thumbnail is decoded
            // at the size it had there.
            Bitmap bitmap = ImageFetcher.decodeScaled(mDataList.get(position).sourcePath, 200);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                image.setImageResource(R.drawable.pickers_image_placeholder);
            }
        }
        return convertView;
    }
}
