/*
 * Lets the web page upload one picture. The activity opens the gallery as soon as it is created
 * and turns the picked image into a downscaled JPEG under external storage. It posts that JPEG
 * with the token, album id and version values from its launching intent and the app. The reply
 * goes as a quoted string to the JavaScript callback named in the intent. The activity finishes
 * after success, failure or a cancelled pick.
 */
package com.zendevo.tiyu20;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendevo.tiyu20.util.DeviceInfo;
import com.zendevo.tiyu20.util.UiUtils;
import com.zendevo.tiyu20.util.UriUtils;
import com.zendevo.tiyu20.util.VersionUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadPicActivity extends Activity {

    /**
     * Request code that ties the gallery result back to openGallery.
     */
    private static final int FLAG_CHOOSE_IMG = 1;
    private ProgressDialog myDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /*解决崩溃bug*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs before super.onCreate, and only on Android 8.0 or later for translucent or
            // floating windows.
            if (UiUtils.isTranslucentOrFloating(this)) {
                UiUtils.fixOrientation(this);
            }
        }
        super.onCreate(savedInstanceState);
        openGallery();
    }

    private void openGallery() {
        Intent intentFromGallery = new Intent();
        intentFromGallery.setAction(Intent.ACTION_PICK);
        intentFromGallery.setType("image/*"); // 设置文件类型
        startActivityForResult(intentFromGallery, FLAG_CHOOSE_IMG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                // A Uri with an authority is resolved to a file path through UriUtils; one without
                // an authority is used through its own path.
                if (!TextUtils.isEmpty(uri.getAuthority())) {
                    // 获取图片路径
                    uploadFile(UriUtils.getPath(UploadPicActivity.this, uri));
                } else {
                    uploadFile(uri.getPath());
                }
            }
        } else {
            /*如果用户取消图片选择，js端不会回调，因此要把activty关闭掉*/
            UploadPicActivity.this.finish();
        }
    }

    public Bitmap createBitmap(String sourceImageUrl) {
        Bitmap bitmap = null;
        DisplayMetrics dm = new DisplayMetrics();
        UploadPicActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and the returned
            // bitmap is null.
            bitmap = BitmapFactory.decodeFile(sourceImageUrl, options);
            int width = options.outWidth;
            int height = options.outHeight;
            double scale = 0;
            // For example, 3000x2000 gives scale 3.75, inSampleSize 4 and a bitmap of about
            // 750x500. If both sides are under 800, scale stays 0 and inSampleSize is 1, so the
            // image decodes at full size.
            if (width >= 800 || height >= 800) {
                if (width > height) {
                    scale = (double) width / 800;
                    width = 800;
                    height = (int) (height / scale);

                } else {
                    scale = (double) height / 800;
                    height = 800;
                    width = (int) (width / scale);
                }
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = (int) scale + 1;
            options.inJustDecodeBounds = false;
            options.outHeight = height;
            options.outWidth = width;
            bitmap = BitmapFactory.decodeFile(sourceImageUrl, options);
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Returns the path on success, or an empty string when there is no bitmap or the file cannot
     * be written.
     */
    private String saveToLocal(Bitmap bm, String imageLocalUrl) {
        if (bm == null) {
            return "";
        }
        try (FileOutputStream fos = new FileOutputStream(imageLocalUrl)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return imageLocalUrl;

    }


    /**
     * Sends the recompressed image as the multipart part upfile to the URL extended by the
     * requestUrl extra.
     */
    private void uploadFile(String path) {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("access_token", getIntent().getStringExtra("access_token"));
        params.addQueryStringParameter("album_id", getIntent().getStringExtra("album_id"));
        // group_id carries the album_id extra, the same value as album_id.
        params.addQueryStringParameter("group_id", getIntent().getStringExtra("album_id"));
        params.addQueryStringParameter("VersionNum", DeviceInfo.getAppVersion(this));
        params.addQueryStringParameter("CodeVer", VersionUtils.getCurrentCodeVersion(this));

        // The folder is external storage plus the directory part of path. For example, path
        // /pics/a.png gives <external>/pics and a file <millis>.jpg inside it.
        File file = new File(Environment.getExternalStorageDirectory() + path.substring(0, path.lastIndexOf("/")));

        if (!file.exists()) {
            file.mkdirs();
        }
        final String imageLocalUrl = Environment.getExternalStorageDirectory() + path.substring(0, path.lastIndexOf("/")) + "/" + System.currentTimeMillis() + ".jpg";

        String savedPath = saveToLocal(createBitmap(path), imageLocalUrl);
        params.addBodyParameter("upfile", new File(savedPath), "image/jpeg");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, "https://as.updates.example/I/?" + getIntent().getStringExtra("requestUrl"), params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        // Indeterminate and not cancelable, so the user waits for the result.
                        myDialog = ProgressDialog.show(UploadPicActivity.this, "正在上传", "请稍等...", true, false);

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // JSONObject.quote makes the raw reply one JavaScript string literal, so
                        // the callback gets it as a single argument whatever it contains.
                        App.instance.getWebView().loadUrl("javascript:" + getIntent().getStringExtra("callback") + "(" + JSONObject.quote(responseInfo.result) + ")");
                        try {
                            FileUtils.deleteFile(imageLocalUrl);
                        } catch (Exception e) {
                        }
                        try {
                            if (myDialog != null && myDialog.isShowing()) {
                                myDialog.dismiss();
                            }
                        } catch (Exception e) {

                        }
                        /*关闭窗口*/
                        UploadPicActivity.this.finish();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Mirrors success without calling JavaScript: the dialog closes, the temp
                        // file is deleted, a toast shows and the activity finishes.
                        try {
                            if (myDialog != null && myDialog.isShowing()) {
                                myDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                        try {
                            FileUtils.deleteFile(imageLocalUrl);
                        } catch (Exception e) {

                        }
                        Toast.makeText(UploadPicActivity.this, "上传失败！", Toast.LENGTH_SHORT).show();
                        UploadPicActivity.this.finish();
                    }
                });
    }


    @Override
    protected void onDestroy() {
        // Closes a dialog that is still showing so it does not outlive the activity's window.
        try {
            if (myDialog != null && myDialog.isShowing()) {
                myDialog.dismiss();
            }
        } catch (Exception e) {

        }

        super.onDestroy();
    }


}
