/*
 * Feeds a list view from a caller-owned list of ImageBucket, binding each row's name, image count
 * and a thumbnail decoded from the bucket's first image. The adapter keeps a reference to the
 * list, not a copy, so changes to it show once the view is told the data changed. Thumbnails are
 * decoded synchronously in getView through ImageFetcher.decodeScaled, and a placeholder drawable
 * is shown when a bucket is empty or its first file cannot be decoded.
 */
package com.zendevo.tiyu20.jsbrigde.multiphotopicker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendevo.tiyu20.R;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.model.ImageBucket;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.util.ImageFetcher;

import java.util.List;

/**
 * A row per album: its first image, its name and its count.
 */
public class ImageBucketAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<ImageBucket> mDataList;

    public ImageBucketAdapter(Context context, List<ImageBucket> dataList) {
        mContext = context;
        mDataList = dataList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows instead of failing.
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
            // Inflated only when the list view offers no recycled row; every field below is
            // rebound on each call, so a recycled row never keeps another bucket's data.
            convertView = View.inflate(mContext, R.layout.item_image_bucket, null);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.pickers_bucket_image);
        TextView name = (TextView) convertView.findViewById(R.id.pickers_bucket_name);
        TextView count = (TextView) convertView.findViewById(R.id.pickers_bucket_count);
        ImageBucket bucket = mDataList.get(position);
        name.setText(bucket.bucketName);
        count.setText(String.valueOf(bucket.count));
        Bitmap bitmap = null;
        if (bucket.imageList.size() > 0) {
            // 160 is the target for the longer side: a 4000-pixel-wide photo is sampled by 16 and
            // decoded about 250 pixels wide.
            bitmap = ImageFetcher.decodeScaled(bucket.imageList.get(0).sourcePath, 160);
        }
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        } else {
            image.setImageResource(R.drawable.pickers_image_placeholder);
        }
        return convertView;
    }
}
