/*
 * Compose screen for a forum post with up to 120 characters of text and a grid of chosen photos,
 * sent together as one multipart POST. A tap on the grid opens ImageChooseActivity (request 1) for
 * the add cell or ImageZoomActivity (request 2) for a photo, passing mDataList under "image_list".
 * onActivityResult replaces the contents of mDataList with the list each of them returns.
 * Publishing re-encodes non-GIF photos as scaled JPEGs in a folder on external storage and sends
 * them along with query values taken from the launching intent. On success it runs a JavaScript
 * call in the app's shared WebView, and finish clears the list and deletes that folder.
 */
package com.zendevo.tiyu20.jsbrigde.multiphotopicker.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendevo.tiyu20.App;
import com.zendevo.tiyu20.FileUtils;
import com.zendevo.tiyu20.R;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.adapter.ImagePublishAdapter;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.model.ImageItem;
import com.zendevo.tiyu20.util.UiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发帖页面
 * 
 */
public class PublishActivity extends Activity implements View.OnClickListener {

	/**
	 * Shared with the adapter and filled in place, so notifyDataSetChanged is enough to show new
	 * contents.
	 */
	private List<ImageItem> mDataList = new ArrayList<ImageItem>();
	private GridView mGridView;
	private Button btnAction;
	private ImageView imgBack;
	private TextView txtSize;
	private EditText edtContent;
	private ImagePublishAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && UiUtils.isTranslucentOrFloating(this)) {
			UiUtils.fixOrientation(this);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiphotopicker_act_publish);
		((TextView)findViewById(R.id.title)).setText("发坛子");
		btnAction = (Button) findViewById(R.id.action);
		btnAction.setText("发布");
		btnAction.setOnClickListener(this);
		edtContent=(EditText)findViewById(R.id.edtContent);

		edtContent.addTextChangedListener(mTextWatcher);
		txtSize=(TextView)findViewById(R.id.txtSize);
		imgBack=(ImageView) findViewById(R.id.back);
		imgBack.setOnClickListener(this);

		initView();
	}

	/**
	 * 监听文本过长的时候删除掉最后输入的一个字符
	 */
	TextWatcher  mTextWatcher = new TextWatcher() {

		// Text before the edit, recorded in beforeTextChanged for the length check in
		// afterTextChanged.
		private CharSequence temp;
		private int editStart;
		private int editEnd;

		/**
		 * 状态的改变之前
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			temp = s ;//记录改变前的文本
		}

		/**
		 * 状态改变的时候调用的
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
			// Remaining characters, e.g. 100 typed shows 20; the value goes negative past 120.
			txtSize.setText(String.valueOf(120-s.length()));

		}

		/**
		 * 改变之后s返回里面的最终的值  
		 */
		@Override
		public void afterTextChanged(Editable s)
		{
			editStart = edtContent.getSelectionStart();
			editEnd = edtContent.getSelectionEnd();
			int len = temp.length();
			// The check uses the pre-edit length held in temp, not the length of s.
			if (len > 120)
			{
				Toast.makeText(PublishActivity.this, "你输入的字数已经超过了限制！",Toast.LENGTH_SHORT).show();

				// Deletes from one before the selection start to the selection end, which with a
				// plain cursor is the single character before it; setText then runs this watcher
				// again on the shorter text.
				s.delete(editStart-1, editEnd);
				int tempSelection = editStart;
				edtContent.setText(s);
				edtContent.setSelection(tempSelection);
			}
		}
	};

	// 初始化view
	public void initView() {
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mAdapter = new ImagePublishAdapter(this, mDataList);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A tap at the index equal to the photo count is the add cell after the last
				// photo: with 2 photos, position 2 opens the chooser and positions 0 and 1 open
				// the zoom view at that photo.
				if (position == getDataSize()) {
					Intent chooseIntent = new Intent(PublishActivity.this, ImageChooseActivity.class);
					// The current list goes to the chooser so it can pre-mark these images and
					// count them toward its limit of three.
					chooseIntent.putExtra("image_list",(Serializable) mDataList);//传到添加页面
					startActivityForResult(chooseIntent, 1);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				} else {
					Intent zoomIntent = new Intent(PublishActivity.this,ImageZoomActivity.class);
					zoomIntent.putExtra("image_list", (Serializable) mDataList);//传到放大页面
					zoomIntent.putExtra("current_img_position", position);//当前图片位置
					startActivityForResult(zoomIntent, 2);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Both request codes are handled alike: a non-null "image_list" replaces the contents of
		// mDataList, and a null intent, as when the chooser is left with the back key, changes
		// nothing.
		if(requestCode==1){//添加图片
			if(data!=null){
				List<ImageItem> dataList =(List<ImageItem>) data.getSerializableExtra("image_list");
				if(null!=dataList){
					if(mDataList!=null){
						mDataList.clear();
						mDataList.addAll(dataList);
					}else{
						mDataList=new ArrayList<ImageItem>();
						mDataList.addAll(dataList);
					}

				}
				mAdapter.notifyDataSetChanged();
			}
		}else if(requestCode==2){//图片放大
			if(data!=null){
				List<ImageItem> dataList =(List<ImageItem>) data.getSerializableExtra("image_list");
				if(null!=dataList){
					if(mDataList!=null){
						mDataList.clear();
						mDataList.addAll(dataList);
					}else{
						mDataList=new ArrayList<ImageItem>();
						mDataList.addAll(dataList);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * 该方法获取的是gridView的size（增加+')
	 */
	private int getDataSize() {
		// Photo count, without the add cell; 0 when the list is null.
		return mDataList == null ? 0 : mDataList.size();
	}

	public String getString(String s) {
		String path = null;
		if (s == null)
			return "";
		for (int i = s.length() - 1; i > 0; i--) {
			s.charAt(i);
		}
		return path;
	}

	@Override   
	public void onClick(View v) {
		if (v.getId() == R.id.action) {
			// Text is required and photos are optional: an empty list sends cont as 0 with no
			// files.
			if(TextUtils.isEmpty(edtContent.getText().toString())){
				Toast.makeText(PublishActivity.this,
						"内容不能为空~", Toast.LENGTH_SHORT).show();
				return;
			}
			uploadFile(mDataList);
		}else if(v.getId()==R.id.back){
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	/**
	 * android 返回键回调
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	private ProgressDialog myDialog;


	/**
	 * 上传文件
	 */
	private void uploadFile(final List<ImageItem> listItem) {
		HttpUtils httpUtils = new HttpUtils();
		String url = "https://api.example/I/?method=mc.forum.user.ajaxuploadimg";
		// The button stays disabled until the request ends; every success, error and failure path
		// below turns it back on, so a second tap cannot send the post twice.
		btnAction.setEnabled(false);
		RequestParams params = new RequestParams();
		// These values are forwarded from the launching intent's extras.
		params.addQueryStringParameter("access_token", getIntent().getStringExtra("access_token"));
		params.addQueryStringParameter("fid", getIntent().getStringExtra("fid"));
		params.addQueryStringParameter("VersionNum", getIntent().getStringExtra("VersionNum"));
		params.addQueryStringParameter("CodeVer", getIntent().getStringExtra("CodeVer"));
		params.addQueryStringParameter("channelid", getIntent().getStringExtra("channelid"));
		params.addQueryStringParameter("message", edtContent.getText().toString());//发表主题
		// Tells the server how many upload_img[i] fields follow, indexed from 0.
		params.addBodyParameter("cont", String.valueOf(listItem.size()));//图片数量
        //把图片加入请求参数
		for (int i = 0; i < listItem.size(); i++)
		{
			// GIFs are sent as the original file, since re-encoding to JPEG would drop the
			// animation; the match is a case-sensitive suffix test, so ".GIF" files are
			// re-encoded.
			if(listItem.get(i).sourcePath.endsWith("gif")){
				params.addBodyParameter("upload_img["+i+"]", new File(listItem.get(i).sourcePath));//相片路径	
			}else{
				if(FileUtils.existSDCard()){//判断内存卡是否有在
					File dirFile= new File(Environment.getExternalStorageDirectory()+path);	
					if(!dirFile.exists()){
						dirFile.mkdirs();
					}
					// The name joins the current time in milliseconds and imageId, giving root +
					// path + <millis><imageId>.jpg, so photos in one upload get distinct files.
					String imagePath=Environment.getExternalStorageDirectory()+path+ System.currentTimeMillis()+listItem.get(i).imageId+".jpg";
					// createBitmap returns null when decoding fails and saveToLocal turns that
					// into "", which makes the next line fall back to the original file.
					String savedPath=saveToLocal(createBitmap(listItem.get(i).sourcePath), imagePath);//获得图片的路径
					// When no JPEG could be made, the picture is sent as it is.
					params.addBodyParameter("upload_img["+i+"]", new File(savedPath.isEmpty() ? listItem.get(i).sourcePath : savedPath));//相片路径
				}else{
					// Without external storage every photo is sent unchanged.
					params.addBodyParameter("upload_img["+i+"]", new File(listItem.get(i).sourcePath));//相片路径
				}
			}

		}
		// The request runs asynchronously; the callbacks below own the dialog and the button
		// state.
		httpUtils.send(HttpRequest.HttpMethod.POST,

				url,
				params,
				
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						// Indeterminate and not cancelable, so it stays until a callback dismisses
						// it.
						myDialog = ProgressDialog.show(PublishActivity.this, "正在发布", "请稍等...", true,
								false);
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						System.out.println("reply: "+responseInfo.result);
						try {
							JSONObject obj = new JSONObject(responseInfo.result);
							// Code 0 is success; JSONObject.quote turns info.tid into a quoted
							// JavaScript string literal for the WebView call.
							if(obj.getInt("code")==0){
								String tid=obj.getJSONObject("info").getString("tid");
								// 跳转到新的圈子详情
								App.instance.getWebView().loadUrl("javascript:DiscassSectionController.gotoNewThreadDetails("+JSONObject.quote(tid)+")");
								// 关闭提示框
								if(myDialog!=null&&myDialog.isShowing()){
									myDialog.dismiss();
								}
								btnAction.setEnabled(true);
								finish();
							}else{
								// Any other code shows the server's code_str text and keeps the
								// page open so the user can retry.
								String msg=obj.getString("code_str");
								Toast.makeText(PublishActivity.this, msg, Toast.LENGTH_SHORT).show();
								if(myDialog!=null&&myDialog.isShowing()){
									myDialog.dismiss();
								}
								btnAction.setEnabled(true);
							}
						} catch (JSONException e) {
							// Reached when the reply is not JSON or lacks code, info, tid or
							// code_str.
							Toast.makeText(PublishActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
							if(myDialog!=null&&myDialog.isShowing()){
								myDialog.dismiss();
							}
							btnAction.setEnabled(true);
						}
						
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Transport or HTTP failure; the text and photos stay in place for another
						// attempt.
						if(myDialog!=null&&myDialog.isShowing()){
							myDialog.dismiss();
						}
						btnAction.setEnabled(true);
						Toast.makeText(PublishActivity.this, "发布失败！", Toast.LENGTH_SHORT).show();
					}
				});
	}

	

	/**
	 * Decodes in two passes: the first reads only the bounds, and the second decodes with
	 * subsampling so the longer side lands near 800 px. For 3000×2000, ratio is 3.75 and
	 * inSampleSize is 4, giving 750×500. For 600×400, ratio stays 0 and inSampleSize is 1, which
	 * keeps full size. An unreadable file returns null.
	 */
	public Bitmap createBitmap(String srcPath) {  
		WindowManager wm=getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		try{
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			//开始读入图片，此时把options.inJustDecodeBounds 设回true了  
			newOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(srcPath, newOpts);
			newOpts.inJustDecodeBounds = false;  
			int w = newOpts.outWidth;  
			int h = newOpts.outHeight;
			double hh = 800.0;//这里设置高度为800
			double ww = 800.0;//这里设置宽度为800
			double ratio = 0.0;
			//缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可  
			//图片最大分辨率  
			if ((w >= h && w >= ww)||(w <= h && h >= hh)) {  
				if(w >= h){  
					ratio = w/ww;
					w= (int)ww;  
					h = (int) (h/ratio);
				}else{  
					ratio = h/hh;
					h = (int)hh;  
					w = (int) (w/ratio);
				}  
			} else  
			{  
				ratio = 0.0;  
			} 
			// 设置缩放比例  
			newOpts.inSampleSize = (int) ratio+1;
			// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
			newOpts.outWidth = w;
			newOpts.outHeight = h;
			return BitmapFactory.decodeFile(srcPath, newOpts);  
		} 
		catch (Exception e)
		{  
			return null;  
		}  
	}
	
	/** 
	 * 保存图片至sd卡中
	 * 
	 * @param bmp 图片
	 * @param imagePath 图片路径
	 * @return 保存成功返回图片路径，失败返回空字符串
	 */

	private String path = "/data/data/.zendevo/image/";
	/**
	 * Writes JPEG at quality 75; try-with-resources closes the stream on success and on error
	 * alike.
	 */
	private String saveToLocal(Bitmap bmp, String imagePath)
	{
		if (bmp == null) {
			return "";
		}
		try (FileOutputStream fos = new FileOutputStream(imagePath)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
			fos.flush();
			return imagePath;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * On success this runs from the upload callback after the response has arrived, so the
	 * temporary JPEGs are no longer needed; the back paths delete them as well.
	 */
	@Override
	public void finish() {
		super.finish();
		// The field becomes null afterwards; getDataSize and onActivityResult both handle null.
		if (mDataList != null) {
			mDataList.clear();
			mDataList=null;
		}
		if(FileUtils.existSDCard()){
			FileUtils.deleteDir(new File(Environment.getExternalStorageDirectory()+path));
		}
	}
	
}
