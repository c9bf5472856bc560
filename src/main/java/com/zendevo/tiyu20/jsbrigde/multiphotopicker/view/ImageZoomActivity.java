/*
 * Keeps its own copy of the list passed as "image_list" and displays the entry at mPosition,
 * decoded to the screen width. A delete removes the entry from the copy, puts the shortened list
 * into the result intent with RESULT_OK, then shows a neighbouring image or finishes when none are
 * left. Back finishes without touching the result, so the caller gets the list after the latest
 * deletion, or no RESULT_OK if nothing was deleted.
 */
package com.zendevo.tiyu20.jsbrigde.multiphotopicker.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zendevo.tiyu20.R;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.model.ImageItem;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.util.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one image of image_list (from current_img_position) large; the delete button removes it
 * and the list is handed back as "image_list".
 */
public class ImageZoomActivity extends Activity implements View.OnClickListener {

    /**
     * Copy of the received list, so removals here do not alter the caller's object; stays empty if
     * the extra is missing.
     */
    private ArrayList<ImageItem> mDataList = new ArrayList<ImageItem>();
    private int mPosition;
    private ImageView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);
        List<ImageItem> dataList = (List<ImageItem>) getIntent().getSerializableExtra("image_list");
        if (dataList != null) {
            mDataList.addAll(dataList);
        }
        mPosition = getIntent().getIntExtra("current_img_position", 0);
        mImage = (ImageView) findViewById(R.id.pickers_zoom_image);
        findViewById(R.id.pickers_zoom_back).setOnClickListener(this);
        findViewById(R.id.pickers_zoom_delete).setOnClickListener(this);
        showImage();
    }

    private void showImage() {
        if (mPosition >= mDataList.size()) {
            // Clamps to the last entry: with 3 images at position 2, a delete leaves 2 images and
            // position 2 becomes 1.
            mPosition = mDataList.size() - 1;
        }
        // Only negative when the list is empty, in which case the image view is cleared.
        if (mPosition < 0) {
            mImage.setImageDrawable(null);
            return;
        }
        Bitmap bitmap = ImageFetcher.decodeScaled(mDataList.get(mPosition).sourcePath,
                getResources().getDisplayMetrics().widthPixels);
        if (bitmap != null) {
            mImage.setImageBitmap(bitmap);
        } else {
            mImage.setImageResource(R.drawable.pickers_image_placeholder);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pickers_zoom_delete) {
            // Keeps a delete press on an empty list from throwing; the result is set only when an
            // item was actually removed.
            if (mPosition >= 0 && mPosition < mDataList.size()) {
                mDataList.remove(mPosition);
                Intent intent = new Intent();
                // Sent as the ArrayList copy, which is Serializable like its ImageItem elements.
                intent.putExtra("image_list", mDataList);
                setResult(RESULT_OK, intent);
            }
            if (mDataList.isEmpty()) {
                finish();
            } else {
                showImage();
            }
        } else if (v.getId() == R.id.pickers_zoom_back) {
            finish();
        }
    }
}
