/*
 * Receives the outcome of a one-click login, passes it to the app's shared WebView through
 * JavaScript calls, and then closes itself at once. OneClickLoginActivity starts it with an action
 * extra. Action 5 carries a login token, which getUserToken posts from a worker thread to the
 * server. The reply reaches handler on the main looper, which either passes the returned
 * access_token to handleOneClickLoginCallBack or shows a failure toast and calls
 * handleAccessOkLogin. Action 6 goes straight to handleAccessOkLogin, and isFirstInit keeps a
 * recreated instance from sending the token request a second time.
 */
package com.zendevo.tiyu20.third;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zendevo.tiyu20.App;
import com.zendevo.tiyu20.Constants;
import com.zendevo.tiyu20.util.DeviceInfo;
import com.zendevo.tiyu20.util.UiUtils;

import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResultActivity extends Activity implements View.OnClickListener {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private int mAction;
    private String phoneNum;
    private boolean isFirstInit = true;
    private String token;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation fix has to run before super.onCreate, and it applies only on API 26 and
        // up for translucent or floating windows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                UiUtils.isTranslucentOrFloating(this)) {
            UiUtils.fixOrientation(this);
        }
        super.onCreate(savedInstanceState);
        // A non-null bundle means the activity is being recreated, so the token request already
        // made by the first instance is not sent again.
        if (savedInstanceState != null) {
            isFirstInit = false;
        }
        initData();
        initView();

    }

    private void initData() {
        Intent intent = getIntent();
        // An action other than 5 or 6, including the default 3 when the extra is missing, sends
        // nothing to the WebView.
        mAction = intent.getIntExtra("action", 3);
        token = intent.getStringExtra("token");
    }

    private void initView() {
        if (mAction == 5) {
            if (isFirstInit) {
                getUserToken(token);
            }
        } else if (mAction == 6) {
            App.instance.getWebView().loadUrl("javascript:handleAccessOkLogin()");
        }
        // finish runs on every path; for action 5 the request thread keeps running, and its reply
        // still arrives through handler.
        finish();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (phoneNum != null) {
            outState.putString("phoneNum", phoneNum);
        }
        // Always stored as false, but onCreate checks only whether a bundle exists and does not
        // read this value.
        outState.putBoolean("isFirstInit", false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // An empty string is treated like a missing key, so phoneNum keeps its current value.
        String phoneNum = savedInstanceState.getString("phoneNum", "");
        if (!phoneNum.equals("")) {
            this.phoneNum = phoneNum;
        }
    }

    @Override
    public void onClick(View v) {
        // CLEAR_TOP brings back an OneClickLoginActivity already in the task instead of stacking a
        // new one above it.
        Intent intent = new Intent(this, OneClickLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    /**
     * Bound to the main looper so the toast and WebView calls run on the UI thread, even though
     * the request is sent from a worker thread. msg.what is not read: success bodies and failure
     * texts both go through the JSON parse, and anything other than JSON with code 0 and an
     * info.access_token ends in the fallback.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                JSONObject result = new JSONObject(msg.obj.toString());
                // Example: {"code":0,"info":{"access_token":"abc"}} calls
                // handleOneClickLoginCallBack('abc'), while code 0 without info throws and falls
                // into the catch.
                if (result.getInt("code") == 0) {
                    JSONObject info = result.getJSONObject("info");
                    String access_token = info.getString("access_token");
                    App.instance.getWebView().loadUrl("javascript:handleOneClickLoginCallBack('" + access_token + "')");
                } else {
                    Toast.makeText(LoginResultActivity.this, "登录失败，请更换登录方式", Toast.LENGTH_LONG).show();
                    App.instance.getWebView().loadUrl("javascript:handleAccessOkLogin()");
                }
            } catch (JSONException e) {
                Toast.makeText(LoginResultActivity.this, "登录失败，请更换登录方式", Toast.LENGTH_LONG).show();
                App.instance.getWebView().loadUrl("javascript:handleAccessOkLogin()");
            }
        }
    };


    /**
     * 用一键登录的loginToken向服务端换取access_token
     */
    private void getUserToken(final String token) {
        // The thread only builds the parameters and hands them to HttpUtils.send; the reply comes
        // back in the callbacks, which forward it to handler as a Message.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    RequestParams loginParams = new RequestParams();
                    loginParams.addBodyParameter("loginToken", token);
                    loginParams.addBodyParameter("client_id", DeviceInfo.getPageValue(LoginResultActivity.this, "client_id"));
                    loginParams.addBodyParameter("channelid", DeviceInfo.getPageValue(LoginResultActivity.this, "channelid"));
                    loginParams.addBodyParameter("device_id", DeviceInfo.getUUID(LoginResultActivity.this));
                    loginParams.addBodyParameter("app_id", Constants.Ticai.WPAPP_ID);
                    loginParams.addBodyParameter("channel", DeviceInfo.getFirstSource(LoginResultActivity.this));
                    loginParams.addBodyParameter("VersionNum", DeviceInfo.getPageValue(LoginResultActivity.this, "VersionNum"));
                    HttpUtils httpUtils = new HttpUtils();
                    httpUtils.send(HttpRequest.HttpMethod.POST, "https://api.example/I/?method=mc.user.oauth2.phoneVerifyLogin",
                            loginParams, new RequestCallBack<String>() {

                                @Override
                                public void onFailure(HttpException exception, String errorMsg) {
                                    Message message = handler.obtainMessage();
                                    message.what = -1;
                                    message.obj = exception.getMessage();
                                    handler.sendMessage(message);
                                }

                                @Override
                                public void onSuccess(ResponseInfo<String> responseInfo) {
                                    Message message = handler.obtainMessage();
                                    // The raw response body is passed on unparsed, and handler
                                    // does the parsing.
                                    message.obj = responseInfo.result;
                                    handler.sendMessage(message);
                                }
                            });
                } catch (Throwable e) {
                    // The fallback shows a toast and loads into the WebView, so it runs on the main looper.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LoginResultActivity.this, "登录失败，请更换登录方式", Toast.LENGTH_LONG).show();
                            App.instance.getWebView().loadUrl("javascript:handleAccessOkLogin()");
                        }
                    });
                }
            }
        }.start();
    }
}
