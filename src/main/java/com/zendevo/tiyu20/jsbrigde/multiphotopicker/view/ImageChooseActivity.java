/*
 * Lets the user pick up to three photos from the device's albums and returns them as a list.
 * onCreate loads the albums from ImageFetcher and shows the first album's images in a grid. Any
 * list passed in under "image_list" marks the matching images as selected and seeds the selection.
 * Grid clicks toggle isSelected on the shared ImageItem objects and update addSelectedImgs, the
 * working selection keyed by imageId. The title button opens a popup of albums, and picking one
 * swaps the grid's contents without touching the selection; the finish button puts the working
 * selection into the result intent.
 */
package com.zendevo.tiyu20.jsbrigde.multiphotopicker.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zendevo.tiyu20.R;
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
 * 选择图片
 * 
 */
public class ImageChooseActivity extends Activity implements View.OnClickListener {

	/**
	 * Images of the album currently in the grid; it is cleared and refilled when another album is
	 * picked.
	 */
	private List<ImageItem> mDataList = new ArrayList<ImageItem>();
	private GridView mGridView;
	private ImageFetcher mHelper;
	private Button btnFinish,btnTitle;
	private ImageView imgBack;
	private PopupWindow popupWindow;
	private ImageGridAdapter mAdapter;//照片的Adapter

	/**
	 * Images passed in at start, keyed by imageId so one image counts once however many objects
	 * represent it.
	 */
	private HashMap<String, ImageItem> selectedImgs = new HashMap<String, ImageItem>();
	/**
	 * Working selection edited by grid clicks; only btnFinish copies it into the result.
	 */
	private HashMap<String, ImageItem> addSelectedImgs = new HashMap<String, ImageItem>();
	/**
	 * Albums from ImageFetcher, with index 0 shown first; mDataList holds the same item objects,
	 * so a flag set here shows in the grid.
	 */
	private List<ImageBucket> mBucketDataList = new ArrayList<ImageBucket>();
	/**
	 * Popup content view, inflated on first opening and reused after that.
	 */
	private View view = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && UiUtils.isTranslucentOrFloating(this)) {
			UiUtils.fixOrientation(this);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiphotopicker_act_image_choose);
		mHelper = ImageFetcher.getInstance(getApplicationContext());
		mBucketDataList = mHelper.getImagesBucketList(false);
		// A null or empty album list leaves the grid empty and the title text as the layout set
		// it.
		if(mBucketDataList!=null&&mBucketDataList.size()>0){
			mDataList.addAll(mBucketDataList.get(0).imageList);
		}
		initView();
		initListener();
	}

	// 初始化view视图
	private void initView() {
		btnTitle=(Button) findViewById(R.id.btnTitle);
		if(mBucketDataList!=null&&mBucketDataList.size()>0){
			btnTitle.setText(mBucketDataList.get(0).bucketName);
		}
		btnTitle.setOnClickListener(this);
		
		btnFinish = (Button) findViewById(R.id.btnFinish);
		btnFinish.setOnClickListener(this);
		imgBack=(ImageView) findViewById(R.id.back);
		imgBack.setOnClickListener(this);
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		//用于PublishActivity添加图片返回
		List<ImageItem> dataList = (List<ImageItem>) getIntent().getSerializableExtra("image_list");
		//如果已经选择了图片
		if (null != dataList)
		{
			// Counter shows how many images came in, against the limit of three.
			btnFinish.setText("完成(" + dataList.size() + "/3)");
			// Every image in every album gets its flag recomputed from the passed-in list, so the
			// flags match that list whatever they held before.
			for (int i = 0; i < mBucketDataList.size(); i++) {// 先循环相册
				for (int j = 0; j < mBucketDataList.get(i).imageList.size(); j++) {//循环每张相册里面的图片
					mBucketDataList.get(i).imageList.get(j).isSelected = isHas(dataList, mBucketDataList.get(i).imageList.get(j).imageId);//已传入的图片标记为已选择
				}
			}
			for (int i = 0; i < dataList.size(); i++) {
				// The passed-in objects are stored here, not the album's objects; later removals
				// go by imageId, so either object matches.
				selectedImgs.put(dataList.get(i).imageId, dataList.get(i));
			}
		} else
		{
			// With no passed-in list every flag is cleared and the picker starts with nothing
			// selected.
			for (int i = 0; i < mBucketDataList.size(); i++) {
				for (int j = 0; j < mBucketDataList.get(i).imageList.size(); j++) {
					mBucketDataList.get(i).imageList.get(j).isSelected = false;
				}
			}
			btnFinish.setText("完成(0/3)");
		}
		// The working selection starts as a copy of the incoming one; leaving by back key or back
		// icon discards edits, since no result is set on those paths.
		addSelectedImgs.putAll(selectedImgs);
		mAdapter = new ImageGridAdapter(this,mDataList);
		mGridView.setAdapter(mAdapter);
	}

	//判断是否包含
	private boolean isHas(List<ImageItem> dataList, String imageId) {
		// Linear scan by imageId; for 500 album images and 3 passed in, the loops above make up to
		// 1500 comparisons.
		for (int i = 0; i < dataList.size(); i++) {
			if(imageId.equals(dataList.get(i).imageId)){
				return true;
			}
		}
		return false;
	}
	// 初始化监听集
	private void initListener() {
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// position indexes mDataList, the album currently shown.
				ImageItem item = mDataList.get(position);//原始数据集
				if (item.isSelected)//已经被选择，那么再次点击就是让其不被选择咯
				{
					item.isSelected = false;		//改变原始数据集，有利于再添加图片的时候查看该图片以被选择
					addSelectedImgs.remove(item.imageId); //在已选的图片中去除这张图片
				} else//没有被选择
				{
					// The limit counts the whole selection across albums: with two picked in one
					// album and one in another, a fourth click anywhere only shows the toast.
					if (addSelectedImgs.size() >= 3) //已选的照片数量已达三张
					{
						Toast.makeText(ImageChooseActivity.this, "最多选择3张图片", Toast.LENGTH_SHORT).show();
						return;//退出方法执行
					}
					item.isSelected = true;
					addSelectedImgs.put(item.imageId, item);//添加到已选图片集合
				}
				// Redraw so the grid shows the changed flag.
				mAdapter.notifyDataSetChanged();
				btnFinish.setText("完成(" + addSelectedImgs.size() + "/3)");
			}
		});
	}

	// 显示popwindow
	private void showWindow(View parent) {

		if (view == null) {
			view = View.inflate(this, R.layout.multiphotopicker_item_popupwindow, null);
		}

		ListView lv = (ListView) view.findViewById(R.id.listview);//显示相册的列表（各个文件夹）
		// Adapter and listener are rebuilt each time the popup opens.
		ImageBucketAdapter adapter = new ImageBucketAdapter(this, mBucketDataList);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if (popupWindow != null) {
					popupWindow.dismiss();
				} 
					btnTitle.setText(mBucketDataList.get(position).bucketName);
					// Only the grid's images change; addSelectedImgs is untouched and the item
					// flags persist, so picks made in other albums still show when returning to
					// them.
					mDataList.clear();
					mDataList.addAll(mBucketDataList.get(position).imageList);
					mAdapter = new ImageGridAdapter(ImageChooseActivity.this, mDataList);
					mGridView.setAdapter(mAdapter);
					btnFinish.setText("完成(" + addSelectedImgs.size() + "/3)");
				
			}
		});

		// Built once, full width and three fifths of the screen height, e.g. a 1920 px high screen
		// gives 1152 px.
		if (popupWindow == null) {
			WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
			popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,wm.getDefaultDisplay().getHeight() * 3 / 5);
		} 
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			// A background drawable is set together with outside-touchable so a touch outside the
			// popup can dismiss it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			int xPos = width / 2 - popupWindow.getWidth() / 2;
			popupWindow.showAsDropDown(parent,xPos,0);

		// The arrow goes back to pointing down however the popup was closed.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				Drawable img_off = ImageChooseActivity.this.getResources().getDrawable(R.drawable.multiphotopicker_navigationbar_arrow_down);
				img_off.setBounds(0, 0, img_off.getMinimumWidth(),img_off.getMinimumHeight());
				btnTitle.setCompoundDrawables(null, null, img_off, null);
			}
		});

	}

	@Override
	public void onClick(View v) {
		if (R.id.btnTitle == v.getId()) {
			Drawable img_on = getResources().getDrawable(R.drawable.multiphotopicker_navigationbar_arrow_up);
			img_on.setBounds(0, 0, img_on.getMinimumWidth(), img_on.getMinimumHeight());
			Drawable img_off = getResources().getDrawable(R.drawable.multiphotopicker_navigationbar_arrow_down);
			img_off.setBounds(0, 0, img_off.getMinimumWidth(),img_off.getMinimumHeight());
			// The arrow depends on whether the popup is showing at the time of the click;
			// showWindow is called in both cases.
			if ((popupWindow != null && popupWindow.isShowing()))
			{
				btnTitle.setCompoundDrawables(null, null, img_off, null);
			} else
			{
				btnTitle.setCompoundDrawables(null, null, img_on, null);
			}
			showWindow((View) v.getParent());		
		}else if (R.id.btnFinish == v.getId())
		{
			// The result list follows HashMap iteration order, not the order in which images were
			// picked.
			selectedImgs.clear();
			selectedImgs.putAll(addSelectedImgs);
			addSelectedImgs.clear();
			Intent intent = new Intent(ImageChooseActivity.this,PublishActivity.class);
			intent.putExtra("image_list", new ArrayList<ImageItem>(selectedImgs.values()));//完成之后将集合返回到publishActivity
			// Read by PublishActivity.onActivityResult under request code 1.
			setResult(RESULT_OK,intent);//返回数据，在publishActivity的onActivityForResult方法处理返回事件
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}else if(R.id.back==v.getId()){
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}

	}
	/**
	 * android 返回键回调
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes without a result, so the caller receives a null intent and keeps
		// its list.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
