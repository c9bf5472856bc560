/*
 * Links the feedback web page to native picking and uploading. The intent's choosePic extra
 * decides whether onCreate posts a multipart request at once or launches ChoosePicActivity with
 * request code 1. App.mDataList is shared state on both sides: it is trimmed to the paths the page
 * still holds before the picker opens, and its contents are replaced by the picker's result
 * afterwards. Each result image is re-encoded into the data_zendevo_image directory, and its path
 * is written back into the item. The page hears back only through App.instance.webViewThread,
 * which calls CreateFeedBackController.addPhotos or addPhotosReply, and the activity then
 * finishes.
 */
package com.zendevo.tiyu20;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.model.ImageItem;
import com.zendevo.tiyu20.util.UiUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge for the web feedback page. When choosePic is "1", it uploads the given paths. When it is
 * "0", it opens ChoosePicActivity, saves the picked images as jpg files under data_zendevo_image on
 * external storage, and returns their comma-joined paths to JavaScript.
 */
public class ChooseMultiPicActivity extends Activity {

    /**
     * For each picked image processed in onActivityResult, this list receives the source path and
     * then the path of its saved copy, in that order.
     */
    private final List<String> mPathList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && UiUtils.isTranslucentOrFloating(ChooseMultiPicActivity.this)) {
            UiUtils.fixOrientation(ChooseMultiPicActivity.this);
        }

        super.onCreate(savedInstanceState);
        /** 
         * choosePic为1时上传图片，为0时打开图片选择
         */
        if ("1".equals(getIntent().getStringExtra("choosePic"))) {
            // Every upload field comes from an intent extra. An absent extra arrives here as null,
            // and uploadMultiPic parses rType with Integer.parseInt, which throws on null or
            // non-numeric text.
            uploadMultiPic(getIntent().getStringExtra("rType"), getIntent()
                    .getStringExtra("request"), getIntent().getStringExtra(
                    "type"), getIntent().getStringExtra("typeId"),
                    getIntent().getStringExtra("entity_type"),
                    getIntent().getStringExtra("entity_id"),
                    getIntent().getStringExtra("entity_user"),

                    getIntent().getStringExtra("messageid"),
                    getIntent().getStringExtra("message"),
                    getIntent().getStringExtra("paths"),
                    getIntent().getStringExtra("os_version"),
                    getIntent().getStringExtra("device_name"),

                    getIntent().getStringExtra("access_token"),
                    getIntent().getStringExtra("idfa"),
                    getIntent().getStringExtra("udid"),
                    getIntent().getStringExtra("nowsignature"),
                    getIntent().getStringExtra("app_id"),

                    getIntent().getStringExtra("channel"),
                    getIntent().getStringExtra("VersionNum"),
                    getIntent().getStringExtra("CodeVer"));
        }
        // A separate if rather than an else. Because both checks use equals against different
        // literals, at most one branch runs.
        if ("0".equals(getIntent().getStringExtra("choosePic"))) {
            String paths = getIntent().getStringExtra("paths");
            Log.d("photo", paths);
            // Keeps only those shared items whose saved path appears in the comma-separated list,
            // in the list's order. For example, paths "a.jpg,c.jpg" against items a, b, c leaves
            // [a, c]. A path repeated in the list adds its item twice.
            if (!"".equals(paths)) {
                List<ImageItem> mList = new ArrayList<ImageItem>();
                String[] strs = paths.split(",");
                for (int i = 0; i < strs.length; i++) {
                    for (int j = 0; j < App.mDataList.size(); j++) {
                        if (strs[i].equals(App.mDataList.get(j).path)) {
                            mList.add(App.mDataList.get(j));
                        }
                    }
                }
                // The filtered items are collected first and then copied back into the same list
                // object, because clearing it first would lose the items being matched.
                App.mDataList.clear();
                App.mDataList.addAll(mList);
            } else {
                // An empty path list means the page holds no photos. The shared list starts fresh
                // and the directory of earlier saved copies is deleted. Any failure here is only
                // logged, and the picker still opens.
                App.mDataList = new ArrayList<ImageItem>();
                try{
                    String path = getString(R.string.data_zendevo_image);
                    if (FileUtils.existSDCard()) {
                        File f = new File(Environment.getExternalStorageDirectory() + path);
                        FileUtils.deleteDir(f);
                    }
                }catch(Exception e){
                    Log.e("photo","有异常错误");
                }
            }
            Log.d("photo", App.mDataList.toString());
            // Request code 1 is the only code that onActivityResult handles as a pick result. Any
            // other code just finishes.
            Intent intent = new Intent(ChooseMultiPicActivity.this,ChoosePicActivity.class);
            intent.putExtra("image_list", (Serializable)App.mDataList);
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * With a non-null result, the picker's list replaces the shared list's contents. Each item is
     * then decoded from its sourcePath and saved as a new jpg, and the joined saved paths are sent
     * to the page before finishing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED is what ChoosePicActivity sends for back or cancel; it sends RESULT_OK only
        // from the finish button.
        if (resultCode == RESULT_CANCELED) {
            Log.d("photo","返回");
            ChooseMultiPicActivity.this.finish();
        } else {
            switch (requestCode) {
                case 1:
                    if (data != null) {
                        List<ImageItem> img = (List<ImageItem>) data.getSerializableExtra("image_list");
                        Log.d("photo", img + "");
                        if (img != null) {
                            // If the shared list is null, a new empty list is assigned, and the
                            // returned items are not copied into it.
                            if (App.mDataList != null) {
                                App.mDataList.clear();
                                App.mDataList.addAll(img);
                            } else {
                                App.mDataList = new ArrayList<ImageItem>();
                            }
                        }
                        Log.d("photo", App.mDataList.size() + "");
                        // The first saved path becomes the whole string, and later ones are
                        // appended after a comma. For example, two saves give "/d/1.jpg,/d/2.jpg".
                        String paths = "";
                        for (int i = 0; i < App.mDataList.size(); i++) {
                            try{
                                mPathList.add(App.mDataList.get(i).sourcePath);
                                String path = getString(R.string.data_zendevo_image);
                                String source = "";
                                // Without external storage, source stays empty, so the item's path
                                // and its entry in paths are both "".
                                if (FileUtils.existSDCard()) {
                                    File f = new File(Environment.getExternalStorageDirectory() + path);
                                    if(!f.exists()){
                                        f.mkdirs();
                                    }
                                    // The file name is the current millisecond count followed by
                                    // the imageId and ".jpg". For example, millis 1000 and imageId
                                    // "42" give "100042.jpg".
                                    String imagePath = Environment.getExternalStorageDirectory() + path + System.currentTimeMillis() + App.mDataList.get(i).imageId + ".jpg";

                                    Bitmap bm = ImageUtils.createBitmap(ChooseMultiPicActivity.this,App.mDataList.get(i).sourcePath);

                                    source = ImageUtils.saveToLocal(bm, imagePath);
                                }
                                App.mDataList.get(i).setPath(source);
                                mPathList.add(source);
                                if(paths!=""){
                                    paths = paths + "," + source;
                                }else{
                                    paths = source;
                                }
                            }catch(Exception e){
                                Toast.makeText(ChooseMultiPicActivity.this, "你选择的图片有问题，请重新选择", Toast.LENGTH_SHORT).show();
                            }

                        }
                        Log.d("photo", paths);
                        // The page always gets a callback, even when every image failed, in which
                        // case the argument is an empty JavaScript string.
                        App.instance
                                .webViewThread("javascript:CreateFeedBackController.addPhotos("
                                        + toJsString(paths) + ");");
                        finish();
                    } else {
                        finish();
                    }
                    break;
                default:
                    Log.d("photo", "取消选择");
                    finish();
                    break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The system back key finishes straight away with the right-slide animation, whichever
        // mode was running.
        if (keyCode == event.KEYCODE_BACK) {
            ChooseMultiPicActivity.this.finish();
            ChooseMultiPicActivity.this.overridePendingTransition(
                    R.anim.push_right_in, R.anim.push_right_out);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * JSONObject.quote yields a double-quoted string literal with quotes and backslashes escaped,
     * so "a\"b" can be embedded in a javascript: URL. U+2028 and U+2029 are legal inside JSON
     * strings but end a line in JavaScript source, so they are escaped as well.
     */
    private static String toJsString(String value) {
        return JSONObject.quote(value)
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    /**
     * Query-string fields depend on rType. Type 3 adds the entity fields, type 4 adds messageid,
     * and types 1 and 2 add type and typeId. Any other value adds none of these, and the shared
     * fields below are always added.
     */
    private void uploadMultiPic(String request_type, String url,
                                String type_flag, String bf_fid, String entity_type,
                                String entity_id, String entity_user,

                                String msgid, String content, String paths,
                                String os_version, String device_name,

                                String access_token, String idfa, String udid,
                                String nowsignature, String app_id,

                                String channel, String VersionNum, String CodeVer) {
        // Held in a final local so the anonymous callback can delete the same directory after a
        // successful reply.
        final String mPath = getString(R.string.data_zendevo_image);
        RequestParams params = new RequestParams();
        int type = Integer.parseInt(request_type);
        switch (type) {
            case 3:
                params.addQueryStringParameter("type", type_flag);
                params.addQueryStringParameter("entity_type", entity_type);
                params.addQueryStringParameter("entity_id", entity_id);
                params.addQueryStringParameter("entity_user", entity_user);
                break;

            case 4:
                params.addQueryStringParameter("messageid", msgid);
                break;

            case 1:
            case 2:
                params.addQueryStringParameter("type", type_flag);
                params.addQueryStringParameter("typeId", bf_fid);
                break;

        }
        params.addQueryStringParameter("message", content);

        params.addQueryStringParameter("os_version", os_version);
        params.addQueryStringParameter("device_name", device_name);

        params.addQueryStringParameter("access_token", access_token);
        params.addQueryStringParameter("idfa", idfa);
        params.addQueryStringParameter("udid", udid);
        params.addQueryStringParameter("nowsignature", nowsignature);
        params.addQueryStringParameter("app_id", app_id);

        params.addQueryStringParameter("channel", channel); // 渠道

        params.addQueryStringParameter("VersionNum", VersionNum); // 版本号

        params.addQueryStringParameter("CodeVer", CodeVer); // 内部版本号


        Log.d("photo", paths);
        // Each comma-separated path becomes an indexed jpeg file part. For example, "a.jpg,b.jpg"
        // gives upload_img[0] and upload_img[1]. An empty string sends no file parts.
        if (!"".equals(paths)) {
            String[] pathStrs = paths.split(",");
            for (int i = 0; i < pathStrs.length; i++) {
                params.addBodyParameter("upload_img[" + i + "]", new File(pathStrs[i]),"image/jpeg");
            }

        }
        HttpUtils httpUtils = new HttpUtils();
        // The send is asynchronous. The activity stays open until one of the callbacks below
        // forwards the outcome and finishes it.
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        System.out.println("reply: " + responseInfo.result);
                        try {
                            // Saved copies are deleted only when the reply parses and its code is
                            // 0. A reply that fails to parse, or has no code, is still forwarded
                            // to the page unchanged.
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int code = jsonObject.getInt("code");
                            if (code == 0) { //返回成功，删除本地图片
                                if (FileUtils.existSDCard()) {
                                    File f = new File(Environment.getExternalStorageDirectory() + mPath);
                                    FileUtils.deleteDir(f);
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        App.instance
                                .webViewThread("javascript:CreateFeedBackController.addPhotosReply("
                                        + toJsString(responseInfo.result) + ");");
                        finish();
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // The fixed error reply is wrapped in single quotes, so the page receives
                        // a JSON string here, just as in the success path, and never an object.
                        App.instance
                                .webViewThread("javascript:CreateFeedBackController.addPhotosReply('"
                                        + "{\"code\":1,\"code_str\":\"服务器异常，请重试！\"}"
                                        + "');");
                        finish();
                    }
                });

    }

}
