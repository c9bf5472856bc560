/*
 * Lets the user pick one image, shrinks it into a JPEG in the cache folder, and posts it with the
 * token from the intent to the avatar endpoint. Control runs onCreate, then the picker,
 * onActivityResult, scaledCopy and uploadFile. The activity finishes itself on cancel, on a read
 * failure, and after the upload succeeds or fails. A successful response goes unchanged to the
 * page's Global.handleAvatarCallBack in App's WebView, so App must be running.
 */
package com.zendevo.tiyu20.infomation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendevo.tiyu20.App;
import com.zendevo.tiyu20.R;
import com.zendevo.tiyu20.util.DeviceInfo;
import com.zendevo.tiyu20.util.VersionUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 头像上传：选一张图片，缩放后带 token 上传，把结果交给页面
 */
public class AvatarActivity extends Activity {

    private static final int FLAG_CHOOSE_IMG = 1;
    /**
     * Longer-side limit that scaledCopy uses to pick the sample size.
     */
    private static final int MAX_SIZE = 800;
    private static final String AVATAR_URL = "https://api.example/I/?method=mc.user.info.uploadavatar";

    /**
     * Shown while the upload runs; onDestroy dismisses it so it does not outlive the activity.
     */
    private ProgressDialog myDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK);
        intentFromGallery.setType("image/*");
        startActivityForResult(intentFromGallery, FLAG_CHOOSE_IMG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the picker, or getting back no uri, finishes without uploading.
        if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                uploadFile(scaledCopy(data.getData()));
            } catch (IOException e) {
                Toast.makeText(this, R.string.bridge_upload_failed, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            /*取消选择时关闭*/
            finish();
        }
    }

    /** 把选中的图片缩到 800 像素以内，存成缓存目录里的 jpg */
    private File scaledCopy(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds, so no pixels are allocated. The stream is reopened
        // for the real decode because this pass consumes it.
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        // A 3000x2000 picture gives 3000/800+1 = 4, decoding about 750x500; any picture whose
        // longer side is under 800 gives 1, full size.
        options.inSampleSize = Math.max(options.outWidth, options.outHeight) / MAX_SIZE + 1;
        options.inJustDecodeBounds = false;
        in = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        // decodeStream returns null for data it cannot decode; turning that into IOException sends
        // it down the same toast-and-finish path.
        if (bitmap == null) {
            throw new IOException("not an image: " + uri);
        }
        // The timestamped name keeps picks apart, and the file is deleted once the upload ends
        // either way.
        File file = new File(getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
        fos.close();
        return file;
    }

    private void uploadFile(final File file) {
        RequestParams params = new RequestParams();
        // The token, app version and code version go in the query string; only the image goes in
        // the multipart body, as "upfile".
        params.addQueryStringParameter("access_token", getIntent().getStringExtra("token"));
        params.addQueryStringParameter("VersionNum", DeviceInfo.getAppVersion(this));
        params.addQueryStringParameter("CodeVer", VersionUtils.getCurrentCodeVersion(this));
        params.addBodyParameter("upfile", file, "image/jpeg");
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, AVATAR_URL, params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        myDialog = ProgressDialog.show(AvatarActivity.this, getString(R.string.bridge_uploading),
                                getString(R.string.bridge_wait), true, false);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The response body is quoted into a JS string literal, so the page
                        // receives raw text, not a parsed object.
                        App.instance.webViewThread("javascript:Global.handleAvatarCallBack(" + JSONObject.quote(responseInfo.result) + ")");
                        file.delete();
                        finish();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Toast.makeText(AvatarActivity.this, R.string.bridge_upload_failed, Toast.LENGTH_SHORT).show();
                        file.delete();
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (myDialog != null && myDialog.isShowing()) {
            myDialog.dismiss();
        }
        super.onDestroy();
    }
}
