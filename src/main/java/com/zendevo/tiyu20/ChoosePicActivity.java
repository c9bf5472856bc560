/*
 * Gallery picker that shows device images grouped into buckets from ImageFetcher, starting with
 * the first bucket. The user can select up to three images across buckets. The title button opens
 * a popup list for switching buckets. Selection lives in two places: the isSelected flag on the
 * shared ImageItem objects, and the addSelectedImgs map keyed by imageId. Finish returns the
 * selection as "image_list" with RESULT_OK, while the back button and back key return
 * RESULT_CANCELED.
 */
package com.zendevo.tiyu20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zendevo.tiyu20.jsbrigde.multiphotopicker.adapter.ImageBucketAdapter;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.adapter.ImageGridAdapter;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.model.ImageBucket;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.model.ImageItem;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.util.ImageFetcher;
import com.zendevo.tiyu20.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 图片选择界面
 */
public class ChoosePicActivity extends Activity implements View.OnClickListener {
    private ImageView imgBack;
    private Button btnFinish;
    private Button btnTitle;

    private GridView mGridView;
    private ImageGridAdapter mAdapter;
    /**
     * The grid's items. These are the same ImageItem objects held in mBucketDataList, so toggling
     * isSelected here also marks them in their bucket.
     */
    private List<ImageItem> mDataList = new ArrayList<ImageItem>();
    /**
     * First holds the incoming preselection, then the confirmed selection when finish is pressed.
     */
    private HashMap<String, ImageItem> selectedImgs = new HashMap<String, ImageItem>();
    /**
     * The working selection, keyed by imageId so an image counts once. Its size drives both the
     * three-image limit and the counter on the finish button.
     */
    private HashMap<String, ImageItem> addSelectedImgs = new HashMap<String, ImageItem>();

    private List<ImageBucket> mBucketDataList = new ArrayList<ImageBucket>();
    private PopupWindow popupWindow;
    private ImageFetcher mHelper;
    /**
     * The popup's content view is inflated on first use and reused afterwards.
     */
    private View view = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && UiUtils.isTranslucentOrFloating(ChoosePicActivity.this)) {
            UiUtils.fixOrientation(ChoosePicActivity.this);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiphotopicker_act_image_choose);
        mHelper = ImageFetcher.getInstance(getApplicationContext());
        mBucketDataList = mHelper.getImagesBucketList(false);
        if (mBucketDataList != null && mBucketDataList.size() > 0) {
            mDataList.addAll(mBucketDataList.get(0).imageList);
        }
        initView();
        initListener();
    }

    private void initView() {
        btnTitle = (Button) findViewById(R.id.btnTitle);
        if (mBucketDataList != null && mBucketDataList.size() > 0) {
            btnTitle.setText(mBucketDataList.get(0).bucketName);
        }
        btnTitle.setOnClickListener(this);

        btnFinish = (Button) findViewById(R.id.btnFinish);
        btnFinish.setOnClickListener(this);

        imgBack = (ImageView) findViewById(R.id.back);
        imgBack.setOnClickListener(this);
        mGridView = (GridView) findViewById(R.id.gridview);
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Every item in every bucket is flagged by imageId match against the incoming list. For
        // example, incoming ids "5" and "9" flag each item with either id, wherever it sits.
        List<ImageItem> img = (List<ImageItem>) getIntent()
                .getSerializableExtra("image_list");// 得到前一层筛选出来的图片
        if (img != null) {
            btnFinish.setText("完成(" + img.size() + "/3)");
            for (int i = 0; i < mBucketDataList.size(); i++) { // 每一个相册里面图片集合
                for (int j = 0; j < mBucketDataList.get(i).imageList.size(); j++) {
                    mBucketDataList.get(i).imageList.get(j).isSelected = isHas(
                            img, mBucketDataList.get(i).imageList.get(j).imageId);
                }
            }

            for (int i = 0; i < img.size(); i++) {
                selectedImgs.put(img.get(i).imageId, img.get(i));
            }
        } else {
            // With no incoming list, all flags are cleared. The flags live on objects that can
            // outlast this screen, so earlier marks could otherwise remain.
            for (int i = 0; i < mBucketDataList.size(); i++) { // 每一个相册里面图片集合
                for (int j = 0; j < mBucketDataList.get(i).imageList.size(); j++) {
                    mBucketDataList.get(i).imageList.get(j).isSelected = false; // 还原状态
                }
            }

            btnFinish.setText("完成(0/3)");
        }
        // The working set starts as the preselection, so preselected images count towards the
        // limit of three.
        addSelectedImgs.putAll(selectedImgs);
        mAdapter = new ImageGridAdapter(ChoosePicActivity.this, mDataList);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Linear scan by imageId. The imgid argument must be non-null, since equals is called on it.
     */
    private boolean isHas(List<ImageItem> img, String imgid) {// true代表有
        for (int i = 0; i < img.size(); i++) {
            if (imgid.equals(img.get(i).imageId)) {
                return true;
            }
        }
        return false;
    }

    private void initListener() {

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ImageItem item = mDataList.get(position);
                // Deselecting is always allowed. Selecting is refused once three are held: with
                // three selected, tapping a fourth shows the toast and the counter stays at 3/3.
                if (!item.isSelected) {

                    if (addSelectedImgs.size() >= 3) {
                        // 如果超过3张 不让添加
                        Toast.makeText(ChoosePicActivity.this, "最多选择3张图片",
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        item.isSelected = true;
                        addSelectedImgs.put(item.imageId, item);
                    }
                } else {
                    item.isSelected = false;
                    addSelectedImgs.remove(item.imageId);
                }
                // Redraws the grid so the changed isSelected flag shows.
                mAdapter.notifyDataSetChanged();
                btnFinish
                        .setText("完成(" + addSelectedImgs.size() + "/3)");
            }
        });
    }

    private void showWindow(View parent) {
        if (view == null) {
            view = View.inflate(this, R.layout.multiphotopicker_item_popupwindow,
                    null);
        }

        ListView listView = (ListView) view.findViewById(R.id.listview);
        // A new bucket adapter is set every time the popup is shown.
        listView.setAdapter(new ImageBucketAdapter(ChoosePicActivity.this,
                mBucketDataList));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                btnTitle.setText(mBucketDataList.get(position)
                        .bucketName);
                // Switching buckets replaces only what the grid shows. Selections in other buckets
                // survive in addSelectedImgs and in their items' flags.
                mDataList.clear();
                mDataList.addAll(mBucketDataList.get(position).imageList);
                mAdapter = new ImageGridAdapter(ChoosePicActivity.this,
                        mDataList);
                mGridView.setAdapter(mAdapter);
                btnFinish.setText("完成(" + addSelectedImgs.size() + "/3)");
            }

        });

        // The popup is built once. Its height is three fifths of the display height, so 1920 gives
        // 1152.
        if (popupWindow == null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int height = wm.getDefaultDisplay().getHeight();
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    height * 3 / 5);
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // With a background drawable set and outside touches enabled, touching outside the popup
        // dismisses it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int xpos = wm.getDefaultDisplay().getWidth() / 2
                - popupWindow.getWidth() / 2;
        popupWindow.showAsDropDown(parent, xpos, 0);
        // The title arrow is turned back down whenever the popup closes, however it was closed.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Drawable drawable = getResources().getDrawable(
                        R.drawable.multiphotopicker_navigationbar_arrow_down);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                btnTitle.setCompoundDrawables(null, null, drawable, null);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (R.id.btnTitle == v.getId()) {

            Drawable drawableUp = getResources().getDrawable(
                    R.drawable.multiphotopicker_navigationbar_arrow_up);
            drawableUp.setBounds(0, 0, drawableUp.getMinimumWidth(),
                    drawableUp.getMinimumHeight());
            Drawable drawableDown = getResources().getDrawable(
                    R.drawable.multiphotopicker_navigationbar_arrow_down);
            drawableDown.setBounds(0, 0, drawableDown.getMinimumWidth(),
                    drawableDown.getMinimumHeight());
            // The arrow reflects the state before this click. It points down if the popup was
            // already showing, and up otherwise.
            if (popupWindow != null && popupWindow.isShowing()) {// 弹框正在显示
                btnTitle.setCompoundDrawables(null, null, drawableDown, null);

            } else {
                btnTitle.setCompoundDrawables(null, null, drawableUp, null);
            }
            showWindow((View) v.getParent());

        } else if (R.id.btnFinish == v.getId()) {
            // An empty selection is refused with a toast, and the screen stays open.
            if (addSelectedImgs.size() == 0) {
                Toast.makeText(this, "请选择要上传的图片", Toast.LENGTH_SHORT).show();
            } else {
                selectedImgs.clear();
                selectedImgs.putAll(addSelectedImgs);
                addSelectedImgs.clear();
                Intent intent = new Intent(ChoosePicActivity.this,
                        ChooseMultiPicActivity.class);
                // The result list is built from HashMap values, so its order is not the order in
                // which the images were picked.
                ArrayList<ImageItem> imglist = new ArrayList<ImageItem>(
                        selectedImgs.values());

                intent.putExtra("image_list", imglist);
                setResult(Activity.RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_right_out);
            }

        } else if (R.id.back == v.getId()) {
            Intent intent = new Intent(ChoosePicActivity.this,
                    ChooseMultiPicActivity.class);
            // RESULT_CANCELED tells ChooseMultiPicActivity to finish without changing App.mDataList.
            setResult(Activity.RESULT_CANCELED, intent);
            finish();

            overridePendingTransition(R.anim.push_right_in,
                    R.anim.push_right_out);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The system back key returns the same RESULT_CANCELED as the on-screen back button.
        if (keyCode == event.KEYCODE_BACK) {
            Intent intent = new Intent(ChoosePicActivity.this,
                    ChooseMultiPicActivity.class);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            overridePendingTransition(R.anim.push_right_in,
                    R.anim.push_right_out);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

}
