/*
 * Turns the page's bridge requests into share actions, login flows, analytics events and
 * WebViewActivity launches. Every callback to the page goes through App.instance.webViewThread, so
 * App must already exist. Platform names are mapped by media() and quoted with JSONObject.quote
 * before they go into the JavaScript. openWebView is the one place that builds the WebViewActivity
 * intent, and both webview overloads and payWebview share it.
 */
package com.zendevo.tiyu20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.zendevo.tiyu20.rlog.AppConnect;
import com.zendevo.tiyu20.third.OneClickLoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The bridge's jobs that JsObject hands on: sharing, third-party and one-click login, analytics,
 * the tracker, and the in-app web pages.
 * Share results reach the page as handleShareCallBack(platform, '1' or '0'); a third-party login
 * as handleThirdLoginCallBack(platform, userData), or handleAccessOkLogin() when it fails.
 */
public class JsObjectManager {

    /** The page's platform names ("sina", "wxcircle", "weixin", "qqzone", "qq") as Umeng platforms. */
    private static SHARE_MEDIA media(String platform) {
        if ("sina".equals(platform)) {
            return SHARE_MEDIA.SINA;
        } else if ("wxcircle".equals(platform)) {
            return SHARE_MEDIA.WEIXIN_CIRCLE;
        } else if ("weixin".equals(platform)) {
            return SHARE_MEDIA.WEIXIN;
        } else if ("qqzone".equals(platform)) {
            return SHARE_MEDIA.QZONE;
        } else if ("qq".equals(platform)) {
            return SHARE_MEDIA.QQ;
        }
        // Any other name, null included, gives null; sharePic reports that as a failed share.
        return null;
    }

    /**
     * The listener reports back with the page's own platform string rather than the SDK's media
     * value, so the page sees the name it sent.
     */
    private static UMShareListener shareListener(final Activity activity, final String platform) {
        return new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA media) {
                // JSONObject.quote wraps and escapes the name so it forms a valid JS string
                // literal; success sends '1'.
                App.instance.webViewThread("javascript:handleShareCallBack(" + JSONObject.quote(platform) + ",'1');");
            }

            @Override
            public void onError(SHARE_MEDIA media, Throwable t) {
                Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
                App.instance.webViewThread("javascript:handleShareCallBack(" + JSONObject.quote(platform) + ",'0');");
            }
        };
    }

    public static void thirdShare(Activity activity, String platform, String title, String content, String url, String imgUrl) {
        SHARE_MEDIA media = media(platform);
        UMWeb web = new UMWeb(url);
        web.setTitle(title);
        web.setDescription(content);
        web.setThumb(new UMImage(activity, imgUrl));
        new ShareAction(activity).setPlatform(media).withMedia(web).setCallback(shareListener(activity, platform)).share();
    }

    /**
     * nameSpace names the platform as thirdShare's platform does; imgBase64Str may be a data URL.
     */
    public static void sharePic(Activity activity, String nameSpace, String title, String content, String imgBase64Str) {
        SHARE_MEDIA media = media(nameSpace);
        if (media == null) {
            // An unknown platform takes the same error path as a failed share (toast plus '0')
            // instead of starting a share.
            shareListener(activity, nameSpace).onError(null, new IllegalArgumentException(nameSpace));
            return;
        }
        // Only the text after the first comma is decoded, so a "data:image/png;base64,..." URL
        // yields just its payload; with no comma, indexOf gives -1 and the whole string is
        // decoded.
        UMImage image = new UMImage(activity, Base64.decode(imgBase64Str.substring(imgBase64Str.indexOf(',') + 1), Base64.DEFAULT));
        image.setTitle(title);
        image.setDescription(content);
        new ShareAction(activity).setPlatform(media).withMedia(image).setCallback(shareListener(activity, nameSpace)).share();
    }

    public static void thirdLogin(final Activity activity, final String platform) {
        UMShareAPI.get(activity).getPlatformInfo(activity, media(platform), new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA media, int action, Map<String, String> data) {
                // The SDK's user map becomes a JSON object literal, passed straight as the second
                // argument.
                App.instance.webViewThread("javascript:handleThirdLoginCallBack(" + JSONObject.quote(platform) + ","
                        + new JSONObject(data) + ");");
            }

            @Override
            public void onError(SHARE_MEDIA media, int action, Throwable t) {
                Toast.makeText(activity, "登录失败，请更换登录方式", Toast.LENGTH_LONG).show();
                // On failure the page gets a different function with no arguments, not an error
                // result.
                App.instance.webViewThread("javascript:handleAccessOkLogin();");
            }
        });
    }

    public static void oneClickLogin(Activity activity, String lastLoginType) {
        Intent intent = new Intent(activity, OneClickLoginActivity.class);
        intent.putExtra("lastLoginType", lastLoginType);
        activity.startActivity(intent);
    }

    public static void clickEvent(Context context, String eventId, String label) {
        MobclickAgent.onEvent(context, eventId, label);
    }

    public static void clickEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
    }

    public static void wanpu(Activity activity) {
        AppConnect.getInstance(activity);
    }

    public static void webview(Activity activity, String url) {
        openWebView(activity, url, null, null);
    }

    /**
     * infoJson may carry WebViewActivity's extras "type" ("1" hides the title bar) and "scheme".
     */
    public static void webview(Activity activity, String url, String infoJson) {
        openWebView(activity, url, infoJson, null);
    }

    /**
     * As webview(url, infoJson), with the app scheme of platForm ("alipay", "weixin", "qq", or a
     * scheme itself) as the scheme WebViewActivity hands to that app.
     */
    public static void payWebview(Activity activity, String url, String infoJson, String platForm) {
        String scheme = platForm;
        if ("alipay".equals(platForm)) {
            scheme = "alipays://";
        } else if ("weixin".equals(platForm)) {
            scheme = "weixin://";
        } else if ("qq".equals(platForm)) {
            scheme = "mqqapi://";
        }
        openWebView(activity, url, infoJson, scheme);
    }

    private static void openWebView(Activity activity, String url, String infoJson, String scheme) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        // A malformed infoJson is logged and ignored, so the page still opens with only the url.
        if (infoJson != null && infoJson.length() > 0) {
            try {
                JSONObject info = new JSONObject(infoJson);
                if (info.has("type")) {
                    intent.putExtra("type", info.getString("type"));
                }
                if (info.has("scheme")) {
                    intent.putExtra("scheme", info.getString("scheme"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Put after the infoJson extras, so a scheme from payWebview replaces one given in
        // infoJson.
        if (scheme != null && scheme.length() > 0) {
            intent.putExtra("scheme", scheme);
        }
        activity.startActivity(intent);
        // Must follow startActivity so the slide-in animation applies to this transition.
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
}
