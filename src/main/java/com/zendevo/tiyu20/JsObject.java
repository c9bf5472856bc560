/*
 * Exposes native Android features to pages in a WebView: each @JavascriptInterface method can be
 * called from page script and either forwards to JsObjectManager, starts an activity with its
 * arguments as intent extras, or acts on the host Activity held in mContext. Most results go back
 * to the page as "javascript:" strings passed to App.instance.webViewThread; only isLock,
 * isInstall(String) and getDpi return a value. Location runs GPSLocation, then a location-service
 * listener, then resv reverse geocoding, then page callbacks. The callback calls in GPSLocation
 * and resv check and set Constants.Ticai.isSend, so only the first one that runs reaches the
 * function named in Constants.Ticai.GPS_callback. Other shared state is kept in Constants.Ticai
 * (last position, brightness) and in the "AppPref" preferences.
 */
package com.zendevo.tiyu20;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.baidu.location.service.LocationService;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.zendevo.tiyu20.ad.gdt.GDTUnifiedBanner;
import com.zendevo.tiyu20.ad.toutiao.TTInteractionExpressADActivity;
import com.zendevo.tiyu20.appupdate.AppUpdate;
import com.zendevo.tiyu20.infomation.AvatarActivity;
import com.zendevo.tiyu20.jsbrigde.DownloadApk;
import com.zendevo.tiyu20.jsbrigde.multiphotopicker.view.PublishActivity;
import com.zendevo.tiyu20.lockpattern.activity.CreateGesturePasswordActivity;
import com.zendevo.tiyu20.lockpattern.activity.UnlockGesturePasswordActivity;
import com.zendevo.tiyu20.richeditor.RichEditorActivity;
import com.zendevo.tiyu20.rlog.AppLog;
import com.zendevo.tiyu20.util.DeviceInfo;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.DeviceConfig;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * html js 本地方法调用
 */
public class JsObject {
	/**
	 * Host activity. It serves as the Context for intents and toasts and is also used for calls
	 * only an Activity has (finish, overridePendingTransition, runOnUiThread, getWindow,
	 * startActivityForResult), so the bridge needs a live Activity and not just a Context.
	 */
	private final Activity mContext;
	public JsObject(Activity context){
		mContext = context;


	}

	/**
	 * Three-argument overload of sina. Page script chooses between the two overloads by how many
	 * arguments it passes; this one sends an empty title.
	 */
	@JavascriptInterface
	public void sina(
			String content,
			String url,
			String imgUrl){
			JsObjectManager.thirdShare(mContext, "sina", "", content, url, imgUrl);


	}

	@JavascriptInterface
	public void sina(
			String title,
			String content,
			String url,
			String imgUrl){
		JsObjectManager.thirdShare(mContext, "sina", title, content, url, imgUrl);
	}

	/**
	 * The platform key passed on is a fixed string, not the method name: wxcircle sends
	 * "wxcircle", while wxfriend below sends "weixin".
	 */
	@JavascriptInterface
	public void wxcircle(
			String title,
			String content,
			String url,
			String imgUrl){
		JsObjectManager.thirdShare(mContext, "wxcircle", title, content, url, imgUrl);
	}

	@JavascriptInterface
	public void wxfriend(
			String title,
			String content,
			String url,
			String imgUrl){
		JsObjectManager.thirdShare(mContext, "weixin", title, content, url, imgUrl);
	}

	@JavascriptInterface
	public void qqzone(
			String title,
			String content,
			String url,
			String imgUrl){
		JsObjectManager.thirdShare(mContext, "qqzone", title, content, url, imgUrl);
	}

	@JavascriptInterface
	public void qq(
			String title,
			String content,
			String url,
			String imgUrl){
		JsObjectManager.thirdShare(mContext, "qq", title, content, url, imgUrl);
	}

	/**
	 * 本地分享图片
	 * @param nameSpace
	 * @param title
	 * @param content
	 * @param imgBase64Str
     */
	@JavascriptInterface
	public void sharePic(
			String nameSpace,
			String title,
			String content,
			String imgBase64Str){
		// The picture arrives as a Base64 string and is forwarded unchanged, together with
		// nameSpace.
		JsObjectManager.sharePic(mContext, nameSpace, title, content, imgBase64Str);
	}

	@JavascriptInterface
	public void sinaLogin(){
		JsObjectManager.thirdLogin(mContext, "sina");
	}

	@JavascriptInterface
	public void weixinLogin(){
		// The API handle is built from the app id in Constants only to check that the client is
		// installed. When it is missing, the user sees a toast and no login starts.
		IWXAPI api = WXAPIFactory.createWXAPI(mContext, Constants.Ticai.WPAPP_ID);
		if (api.isWXAppInstalled()) {
			JsObjectManager.thirdLogin(mContext, "weixin");
		}else{
			Toast.makeText(mContext, "请安装最新微信客户端进行登录～", Toast.LENGTH_SHORT).show();
		}
		
	}

	@JavascriptInterface
	public void qqLogin(){
		// Checks the QQ package before starting login. Note that the login key passed on is
		// "qqzone", not "qq".
		if (DeviceConfig.isAppInstalled("com.tencent.mobileqq", mContext)) {
			JsObjectManager.thirdLogin(mContext,"qqzone");
		}else{
			Toast.makeText(mContext, "请安装最新QQ客户端进行登录～", Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * 一键登录
	 * @param lastLoginType
     */
	@JavascriptInterface
	public void oneClickLogin(String lastLoginType) {
		JsObjectManager.oneClickLogin(mContext,lastLoginType);
	}

	/**
	 * 注册推送用户id
	 * @param userId
     */
	@JavascriptInterface
	public void registerPushUser(String userId){
		// Builds a JSON registration body from the stored push device ids and device details, then
		// posts it asynchronously. All four callbacks are empty, so the page gets no result and
		// network errors are dropped. Only JSONException from building the body is caught.
		try {
			SharedPreferences preferences = App.instance.getSharedPreferences("AppPref", Context.MODE_PRIVATE);
			// Ids that were never stored default to empty strings, so the body always carries both
			// channel entries.
			String baidu_deviceId = preferences.getString("baidu_push_deviceId", "");
			String ali_deviceId = preferences.getString("ali_push_deviceId", "");
			JSONObject jsonData = new JSONObject();
			// The keys "1001" and "1002" are used as they stand to pair each stored device id with
			// a channel code. The body shape is {"channelCode_deviceId":{"1001":baidu
			// id,"1002":ali id},"userId":...,"appKey":...}.
			Map<String, String> channelCodeMap = new HashMap<>();
			channelCodeMap.put("1001", baidu_deviceId);
			channelCodeMap.put("1002", ali_deviceId);
			jsonData.put("channelCode_deviceId",new JSONObject(channelCodeMap));
			jsonData.put("userId",userId);
			jsonData.put("appKey", DeviceInfo.getPageValue(mContext, "app_key"));
			jsonData.put("appVersion",DeviceInfo.getPageValue(mContext, "VersionNum"));
			jsonData.put("deviceModel",DeviceInfo.getDeviceModel());
			jsonData.put("okDeviceId",DeviceInfo.getUUID(mContext));
			jsonData.put("osVersion",DeviceInfo.getReleaseVersion());
			RequestParams params = new RequestParams("http://msg.sports.example/core-push/push/v2/registerUser");
			// Sends the serialized JSON as the raw request body instead of as form parameters.
			params.setAsJsonContent(true);
			params.setBodyContent(jsonData.toString());
			x.http().post(params,new Callback.CommonCallback<String>(){
				@Override
				public void onSuccess(String s) {
				}
				@Override
				public void onError(Throwable throwable, boolean b) {
				}
				@Override
				public void onCancelled(Callback.CancelledException e) {
				}
				@Override
				public void onFinished() {
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void RichEditor(String accessToken,String type,String id,String editType,String uploadPicReqUrl,String publishReqUrl,String controllerSuccesFn){
		// Only editType "join_talk" requires an id. A null or empty id shows a toast and returns
		// before any activity starts. Other edit types pass id through even when it is empty.
		if ("join_talk".equals(editType)) {
			if (id == null || id.length() == 0) {
				Toast.makeText(mContext, "参数异常", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		Intent intent = new Intent();
		intent.putExtra("accessToken", accessToken);
		intent.putExtra("type", type);
		intent.putExtra("id", id);
		intent.putExtra("editType", editType);
		intent.putExtra("uploadPicReqUrl", uploadPicReqUrl);
		intent.putExtra("publishReqUrl", publishReqUrl);
		// All seven arguments become string extras. controllerSuccesFn is only a name handed on to
		// RichEditorActivity.
		intent.putExtra("controllerSuccesFn", controllerSuccesFn);
		intent.setClass(mContext, RichEditorActivity.class);
		mContext.startActivity(intent);
	}

	@JavascriptInterface
	public void TTInteractionExpressAD(String codeId){
		Intent intent =new Intent();
		// The ad slot id is the only extra passed to the interstitial ad screen.
		intent.putExtra("codeId",codeId);
		intent.setClass(mContext, TTInteractionExpressADActivity.class);
		mContext.startActivity(intent);
	}

	@JavascriptInterface
	public void fetchBannerAd(String advUrl, long bannerTime, String location, String posId) {
		// A null or empty location returns before any ad work. gravity stays 0 unless location is
		// exactly "top" or "bottom", so "middle" still fetches a banner, with gravity 0.
		int gravity = 0;
		if (StringUtils.isEmpty(location)) {
			return;
		}
		if ("top".equals(location)) {
			gravity = Gravity.TOP;
		}else if ("bottom".equals(location)) {
			gravity = Gravity.BOTTOM;
		}
		// Only advUrl "gdt" is handled; any other value ignores the call. The banner's public
		// fields are filled in first, and fetchAd runs after them so it sees those values.
		if ("gdt".equals(advUrl)) {
			GDTUnifiedBanner gdtUnifiedBanner = new GDTUnifiedBanner();
			gdtUnifiedBanner.mContext = mContext;
			gdtUnifiedBanner.posId = posId;
			gdtUnifiedBanner.bannerTime = bannerTime;
			gdtUnifiedBanner.gravity = gravity;
			gdtUnifiedBanner.fetchAd();
		}
	}


	/*
	 * 调用万普
     */
	@JavascriptInterface
	public void wanpu() {
		// Forwards to JsObjectManager.wanpu, hides the splash screen, then reports three install
		// states to the page.
		AppLog.d("adv","万普接口");
		JsObjectManager.wanpu(mContext);
		App.instance.hideSplashScreen();
		//判断三方App安装情况
		App.instance.webViewThread("javascript:LoginController.setThirdInstallData('weixin','"+isThirdInstall("weixin")+"');");
		App.instance.webViewThread("javascript:LoginController.setThirdInstallData('qq','"+isThirdInstall("qq")+"');");
		App.instance.webViewThread("javascript:LoginController.setThirdInstallData('sina','"+isThirdInstall("sina")+"');");
	}

	/*
	 * 是否安装第三方App
     */
	private int isThirdInstall(String appName) {
		// Maps aliases to share platforms: "qq", "QQ" and "qqpay" to QQ; "weixin" and "weixinpay"
		// to WEIXIN; "sina" to SINA. Any other name returns 0 without a check.
		int isInstall = 0;
		UMShareAPI mShareAPI = UMShareAPI.get(mContext);
		if ("qq".equals(appName) || "QQ".equals(appName) || "qqpay".equals(appName)) {
			isInstall = mShareAPI.isInstall(mContext, SHARE_MEDIA.QQ) ? 1 : 0;
		}else if ("weixin".equals(appName) || "weixinpay".equals(appName)) {
			isInstall = mShareAPI.isInstall(mContext, SHARE_MEDIA.WEIXIN) ? 1 : 0;
		}else if ("sina".equals(appName)) {
			isInstall = mShareAPI.isInstall(mContext, SHARE_MEDIA.SINA) ? 1 : 0;
		}
		return isInstall;
	}

	
	/**
	 * webview
	 * @param url
	 */
	@JavascriptInterface
	public void webview(String url){
		// Skips only an exactly empty url. A null url still reaches JsObjectManager, because
		// "".equals(null) is false.
		if (!"".equals(url)) {
			JsObjectManager.webview(mContext, url);
		}
	}
	
	
	/**
	 * webview
	 * @param url
	 */
	@JavascriptInterface
	public void webview(String url,String infoJson){
		// This overload forwards infoJson and has no empty check on url.
		JsObjectManager.webview(mContext, url, infoJson);
	}
	
	/**
	 * 支付用webview
	 * @param url
	 */
	@JavascriptInterface
	public void payWebview(String url,String infoJson,String platForm){
		JsObjectManager.payWebview(mContext, url,infoJson,platForm);
	}
	
	/**
	 * 打开默认网络浏览器
	 * @param url
	 */
	@JavascriptInterface
	public void defWebview(String url){
		// Hands the URL to whichever installed app handles its scheme, not to an in-app WebView.
		// If no app matches, startActivity throws ActivityNotFoundException.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setAction(Intent.ACTION_VIEW);
		Uri u = Uri.parse(url);
		i.setData(u);
		mContext.startActivity(i);
	}
	
	
	/*
	 * 设置手势密码
	 */
	@JavascriptInterface
	public void setLock() {
		// Opens gesture-password creation with a slide-in-from-right transition, the same one used
		// by the other in-app screens here.
		Intent intent = new Intent(mContext, CreateGesturePasswordActivity.class);
		mContext.startActivity(intent);
		mContext.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	/*
	 * 手势密码登录判断
	 */
	@JavascriptInterface
	public boolean isLock() {
		// Returns synchronously to page script: true when a gesture pattern has been saved.
		return ZendevoApp.getInstance().getLockPatternUtils().savedPatternExists();
	}
	
	/*
	 * 手势密码解锁界面展示
	 * flag  1--要开启手势密码解锁界面   0--手势密码解锁界面不展示
	 */
	@JavascriptInterface
	public void isLogin(int flag){
		// Opens the unlock screen only when flag is 1 and a pattern is saved. Any other flag, or
		// no saved pattern, does nothing.
		if (flag == 1) {
			if (ZendevoApp.getInstance().getLockPatternUtils().savedPatternExists()) {
				Intent intent = new Intent(mContext, UnlockGesturePasswordActivity.class);
				mContext.startActivity(intent);
			}
		}
	}
	
	
	/**
	 * webview 无title
	 * @param url
	 */
	@JavascriptInterface
	public void notitleWebview(String url){
		if (!"".equals(url)) {
			// Same empty-url rule as webview, but opens NoTitleWebViewActivity directly with the
			// url as its only extra.
			Intent intent = new Intent();
			intent.putExtra("url", url);
			intent.setClass(mContext, NoTitleWebViewActivity.class);
			mContext.startActivity(intent);
			mContext.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	
	/**
	 * 头像上传
	 * @param token
	 */
	@JavascriptInterface
	public void avatar(String token){
		Intent intent = new Intent();
		intent.setClass(mContext, AvatarActivity.class);
		// The token is forwarded as the "token" extra for the avatar upload screen.
		intent.putExtra("token", token);
		mContext.startActivity(intent);
	}
	
	/**  
	 * 升级Apk  
	 * @param appurl 需要下载的Apk链接  
	 */ 
	@JavascriptInterface
	public void downloadApk(String appurl){
		// The instance is not stored. The call relies entirely on the work its constructor starts.
		new DownloadApk(mContext, appurl);
	}
	
	/**
	 * 强制升级
	 * 
	 */
	@JavascriptInterface
	public void appUpdate(String accessToken){
		// As with downloadApk, only the constructor runs; the object is not kept.
		new AppUpdate(mContext, accessToken);
	}
	
	/**
	 * 添加多张图片
	 */
	@JavascriptInterface
	public void pickerMutilPic(String access_token,String fid,String VersionNum,String CodeVer, String channelid){
		// The five page values are forwarded under the same names as extras to PublishActivity.
		Intent intent = new Intent();
		intent.setClass(mContext, PublishActivity.class);
		intent.putExtra("access_token", access_token);
		intent.putExtra("fid", fid);
		intent.putExtra("VersionNum", VersionNum);
		intent.putExtra("CodeVer", CodeVer);
		intent.putExtra("channelid", channelid);
		mContext.startActivity(intent);
		mContext.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	
	@JavascriptInterface
	public void callPhone(String phoneNum){
	   	 // phoneNum must not be null, because equals is called on it. ACTION_DIAL only opens the
	   	 // dialer with the number filled in; it does not place the call.
	   	 if (phoneNum.equals("")) {
			Toast.makeText(mContext, "号码不能为空~", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
			mContext.startActivity(intent);
		}
	}
	
	
	@JavascriptInterface
	public void sendToQQ(String qqNum){
		// Also reached from startApp with the clipboard text passed as qqNum.
		Intent intent = new Intent();
		intent.setClass(mContext, WPAActivity.class);
		intent.putExtra("qqNum", qqNum);
		mContext.startActivity(intent);
	}
	
	
	@JavascriptInterface
	public void baiduLocation(){
		// Same as location(): it reuses whatever callback name an earlier location(String) stored.
		location();
	}
	
	@JavascriptInterface
	public void map(String lng,String lat,String name,String address,String province,String city){
		// lng must be non-null. Only lng is checked: an empty or "0" longitude skips the route
		// screen, while lat is passed as it is.
		if (!lng.isEmpty() && !lng.equals("0")) {
			Intent intent = new Intent();
			intent.setClass(mContext, RoutePlanActivity.class);
			
			intent.putExtra("lng", lng);
			intent.putExtra("lat", lat);
			intent.putExtra("name", name);
			intent.putExtra("address", address);
			intent.putExtra("city", city);
			mContext.startActivity(intent);
		}
		
	}
	
	/**
	 * Starts one location request. It resets isSend, optionally arms a one-second status report,
	 * registers a one-shot listener and starts the service; resv then reports the geocoded result.
	 */
	public void GPSLocation(){
		AppLog.d("adv","GPS定位开始"+Constants.Ticai.GPS_callback);
		// Clears the flag so this request may report once, whichever of the timer or resv gets
		// there first.
		Constants.Ticai.isSend=false;
		// The timer is armed only when a callback name has been set; with an empty name, only
		// resv's handleGPSCallBack reaches the page.
		if (!"".equals(Constants.Ticai.GPS_callback)){
			// new Handler() binds to the calling thread's Looper, so that thread must have one.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// After 1000 ms, reports '0' if no position has ever been stored, otherwise
					// '1'. STARTLAT keeps the value from an earlier successful request, so a
					// second request whose geocode is still pending at one second reports '1'.
					if (Constants.Ticai.STARTLAT == 0 ) {
						if (!Constants.Ticai.isSend){
							Constants.Ticai.isSend=true;
							AppLog.d("adv","GPS定位开始失败");
							App.instance.webViewThread("javascript:"+Constants.Ticai.GPS_callback+"('0');");
						}

					}else {
						if (!Constants.Ticai.isSend){
							Constants.Ticai.isSend=true;
							AppLog.d("adv","GPS定位开始成功");
							App.instance.webViewThread("javascript:"+Constants.Ticai.GPS_callback+"('1');");
						}

					}
				}
			}, 1000);
		}

		// The cast requires the application object to be a ZendevoApp, which owns the shared
		// location service.
		LocationService locationService = ((ZendevoApp) mContext.getApplication()).locationService;
        LocationClientOption mOption;
		// Applies the service's default option set before starting.
		mOption = locationService.getDefaultLocationClientOption();
		locationService.setLocationOption(mOption);

		// Fixes that are null or flagged as a server error are ignored, and the listener keeps
		// waiting. The first accepted fix unregisters the listener and stops the service, so each
		// request triggers at most one reverse geocode.
		locationService.registerListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (null != location && location.getLocType() != BDLocation.TypeServerError) {
					locationService.unregisterListener(this);
					locationService.stop();
					try {
						// Failures thrown from resv are only logged. The page then hears only from
						// the timer, if one was armed.
						resv(location.getLatitude(),location.getLongitude());
					} catch (Exception e) {
						AppLog.d("adv","反编译失败，查找代码，找原因");
					}
				}
			}
		});
		
		// Started after the listener is registered, so the first fix has a receiver.
		locationService.start();
	}
	
	private void showLocResutl(BDLocation location) {
		StringBuffer sb = new StringBuffer(256);
		sb.append("time : ");
		sb.append(location.getTime());
		sb.append("\nlocType : ");
		sb.append(location.getLocType());
		sb.append("\nlocType description : ");
		sb.append("\nlatitude : ");
		sb.append(location.getLatitude());
		sb.append("\nlontitude : ");
		sb.append(location.getLongitude());
		sb.append("\nradius : ");
		sb.append(location.getRadius());
		sb.append("\nCountryCode : ");
		sb.append(location.getCountryCode());
		sb.append("\nCountry : ");
		sb.append(location.getCountry());
		sb.append("\ncitycode : ");
		sb.append(location.getCityCode());
		sb.append("\ncity : ");
		sb.append(location.getCity());
		sb.append("\nDistrict : ");
		sb.append(location.getDistrict());
		sb.append("\nStreet : ");
		sb.append(location.getStreet());
		sb.append("\naddr : ");
		sb.append(location.getAddrStr());
		sb.append("\nUserIndoorState: ");
		sb.append("\nDirection(not all devices have value): ");
		sb.append(location.getDirection());
		sb.append("\nlocationdescribe: ");
		sb.append(location.getLocationDescribe());
		sb.append("\nPoi: ");
		if (location.getPoiList() != null && !location.getPoiList().isEmpty()) {
			for (int i = 0; i < location.getPoiList().size(); i++) {
				Poi poi = location.getPoiList().get(i);
				sb.append(poi.getName() + ";");
			}
		}
	    if (location.getLocType() == BDLocation.TypeGpsLocation){
	        sb.append("\nspeed : ");
	        sb.append(location.getSpeed());
	        sb.append("\nsatellite : ");
	        sb.append(location.getSatelliteNumber());
	        sb.append("\nheight : ");
	        sb.append(location.getAltitude());
	        sb.append("\ngps status : ");
	        sb.append("\ndescribe : ");
	        sb.append("gps定位成功");
	    } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
	        if (location.hasAltitude()) {
	        	sb.append("\nheight : ");
	        	sb.append(location.getAltitude());
	        }
	        sb.append("\noperationers : ");
	        sb.append(location.getOperators());
	        sb.append("\ndescribe : ");
	        sb.append("网络定位成功");
	        
	    } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
	        sb.append("\ndescribe : ");
	        sb.append("离线定位成功，离线定位结果也是有效的");

	        
	    } else if (location.getLocType() == BDLocation.TypeServerError) {
	        sb.append("\ndescribe : ");
	        sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
	    } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
	        sb.append("\ndescribe : ");
	        sb.append("网络不同导致定位失败，请检查网络是否通畅");
	    } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
	        sb.append("\ndescribe : ");
	        sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
	    }
	    
	}
	
	
	private void showInfo(Location location, final int infotype) {
		if (infotype == -1) {
			AlertDialog.Builder bu = new AlertDialog.Builder(mContext);
		    bu.setMessage("为了方便寻找附近彩店，请先打开GPS");
		    bu.setTitle("提示");
		    bu.setPositiveButton("确认", new DialogInterface.OnClickListener() {
		          @Override
		          public void onClick(DialogInterface dialog, int which) {
		            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		            mContext.startActivityForResult(i, 0);
		            dialog.dismiss();
		          }
		        });
		    bu.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		          @Override
		          public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		            App.instance.webViewThread("javascript:"+Constants.Ticai.GPS_callback+"('0');");

		          }
		        });   
		    // 创建一个AlertDialog对象并显示它    
		    AlertDialog ad = bu.create();
		    ad.show();
		}
		if (infotype == 1 || infotype == 2) {	
		    if (location != null) {
		    	//保留六位小数
		    	DecimalFormat df = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
		    	double lat = Double.parseDouble(df.format(location.getLatitude()));
		    	double lng = Double.parseDouble(df.format(location.getLongitude()));
				try {
					resv(lat, lng);
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.d("adv","反编译失败，查找代码，找原因");
				}
		        AppLog.d("adv","定位成功，看下一步");
			}
		}
		
	}
	 
	 
	 @JavascriptInterface
	 public void location(){
		 GPSLocation();
	 }

	/**
	 * 设置定位回调并开始定位
     */
	 @JavascriptInterface
	 public void location(String GPS_callback){
		 // Stored in a shared static that the timer and resv read later. If a second call with a
		 // different name arrives before the first request reports, the first request's result
		 // goes to the new name.
		 Constants.Ticai.GPS_callback = GPS_callback;
		 GPSLocation();
	 }
	
	@JavascriptInterface
	public void clipBord(String text){
		// Devices above Honeycomb, API 12 and up, use the content ClipboardManager with a
		// plain-text ClipData labelled "name". Older devices use the text clipboard's setText.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clipData = ClipData.newPlainText("name", text);
			cm.setPrimaryClip(clipData);
		}else{
			android.text.ClipboardManager cm = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setText(text);
		}
	}
	
	@JavascriptInterface
	public void startApp(String appName,String infoStr){
		// Copies infoStr first so the user can paste it in the app that opens. "weixin" and
		// "alipay" open StartAppActivity with a package name and a not-installed tip. "qq" passes
		// infoStr to sendToQQ as the QQ number. Any other name only copies the text.
		clipBord(infoStr);
		if ("weixin".equals(appName)) {
			Intent intent = new Intent();
			intent.setClass(mContext, StartAppActivity.class);
			intent.putExtra("packageName", "com.tencent.mm");
			intent.putExtra("tips", "没有安装微信客户端哦~");
			mContext.startActivity(intent);
		}
		if ("alipay".equals(appName)) {
			Intent intent = new Intent();
			intent.setClass(mContext, StartAppActivity.class);
			intent.putExtra("packageName", "com.eg.android.AlipayGphone");
			intent.putExtra("tips", "没有安装支付宝客户端哦~");
			mContext.startActivity(intent);
		}
		if ("qq".equals(appName)) {
			sendToQQ(infoStr);
		}
	}
	
	/*
	 * 反地理编码
	 */
	public void resv(final double lat,final double lng) {
		// A new geocoder is created for each call and destroyed in its reverse-geocode callback.
		final GeoCoder geoCoder = GeoCoder.newInstance();
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
		        .location(new LatLng(lat, lng)));
		geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
	            @Override
	            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
	            	// Used as the failure path: reports '0' unless the timer or an earlier result
	            	// has already reported.
	            	if (!Constants.Ticai.isSend){
						Constants.Ticai.isSend=true;
						App.instance.webViewThread("javascript:"+Constants.Ticai.GPS_callback+"('0');");
					}

	            }

	            @Override
	            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
	            	// Destroyed before the result is checked, so the geocoder is released on both
	            	// success and failure.
	            	geoCoder.destroy();
	            	if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
	            		onGetGeoCodeResult(null);
	            		return;
	            	}
	            	// Stores the position and address for later readers. A nonzero STARTLAT also
	            	// makes later timer checks report '1'.
	            	Constants.Ticai.STARTLAT=lat;
					Constants.Ticai.STARTLNG=lng;
					Constants.Ticai.STARTADDRESS=reverseGeoCodeResult.getAddress();
					// Always sends province, city, lng, lat, in that order, to
					// Global.handleGPSCallBack. GPS_callback('1') follows only if nothing was sent
					// yet. If the timer already reported '0' at one second and the geocode returns
					// at 1.5 s, handleGPSCallBack still runs but the callback does not.
					App.instance.webViewThread("javascript:Global.handleGPSCallBack('"+reverseGeoCodeResult.getAddressDetail().province+"','"+reverseGeoCodeResult.getAddressDetail().city+"','"+lng+"','"+lat+"');");
					if (!Constants.Ticai.isSend){
						Constants.Ticai.isSend=true;
						App.instance.webViewThread("javascript:"+Constants.Ticai.GPS_callback+"('1');");
					}
				}
		});
	}
	
	
	/**
     * 统计点击事件
     */
    @JavascriptInterface
    public void clickEvent(String eventId, String labelName){
        // Forwards an analytics event with a label; the overload below sends the event id alone.
        JsObjectManager.clickEvent(mContext, eventId, labelName);
    }

    /**
     * 统计点击事件
     */
    @JavascriptInterface
    public void clickEvent(String eventId){
        JsObjectManager.clickEvent(mContext, eventId);
    }
    
    
    /**
     * 检测是否安装第三方APP
     * @param appName
     * @param str
     */
    @JavascriptInterface
    public void isInstall(String appName,String str){
    	// Only "QQ", "qqpay", "weixin", "weixinpay" and "alipay" are mapped to package names here;
    	// lowercase "qq" is not.
    	String packageName = "";
    	if ("QQ".equals(appName)||"qqpay".equals(appName)) {
    		packageName = "com.tencent.mobileqq";
		}else if ("weixin".equals(appName)||"weixinpay".equals(appName)) {
			packageName = "com.tencent.mm";
		}else if ("alipay".equals(appName)) {
			packageName = "com.eg.android.AlipayGphone";
		}
    	PackageManager packageManager = mContext.getPackageManager();
    	// Scans every installed package for an exact name match. The first match sends 'true' and
    	// returns. With no match the page gets 'false'. appName and str are echoed back to
    	// ProjectDetailsController.showProjectDetailsOpenSheet either way.
    	List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
    	if(pinfo != null){  
    	    for(int i=0; i<pinfo.size(); i++){  
    	        String pn = pinfo.get(i).packageName;  	        
    	        if(pn.equals(packageName)){
    	    		App.instance.webViewThread("javascript:ProjectDetailsController.showProjectDetailsOpenSheet('"+appName+"','"+str+"','true');");
    	    		return;
    	        }  
    	    }  
    	}
    	
    	App.instance.webViewThread("javascript:ProjectDetailsController.showProjectDetailsOpenSheet('"+appName+"','"+str+"','false');");
    	
    }
    
    
    @JavascriptInterface
    public void isInstall(String appName,String arg, String callBack){
    	// "alipay" is detected by scanning installed packages. Every other name goes through the
    	// share API with the same aliases as isThirdInstall, and an unknown name reports 'false'.
    	// The caller chooses the callback function name.
    	if("alipay".equals(appName)){
    		PackageManager packageManager = mContext.getPackageManager();
        	List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        	if(pinfo != null){
        	    for(int i=0; i<pinfo.size(); i++){
        	        String pn = pinfo.get(i).packageName;
        	        if(pn.equals("com.eg.android.AlipayGphone")){
        	    		App.instance.webViewThread("javascript:"+callBack+"('"+appName+"','"+arg+"','true');");
        	    		return;
        	        }
        	    }
        	}

        	App.instance.webViewThread("javascript:"+callBack+"('"+appName+"','"+arg+"','false');");
    	}else{
    		boolean isInstall = false;
        	UMShareAPI mShareAPI = UMShareAPI.get(mContext);
    		if ("qq".equals(appName)||"QQ".equals(appName)||"qqpay".equals(appName)) {
    			isInstall = mShareAPI.isInstall(mContext, SHARE_MEDIA.QQ);
    		}else if ("weixin".equals(appName)||"weixinpay".equals(appName)) {
    			isInstall = mShareAPI.isInstall(mContext, SHARE_MEDIA.WEIXIN);
    		}else if ("sina".equals(appName)) {
    			isInstall = mShareAPI.isInstall(mContext, SHARE_MEDIA.SINA);
    		}

    		if (isInstall) {
        		App.instance.webViewThread("javascript:"+callBack+"('"+appName+"','"+arg+"','true');");
    		}else{
    			App.instance.webViewThread("javascript:"+callBack+"('"+appName+"','"+arg+"','false');");
    		}
    	}
    }
    
    
    /*
     * 夜间模式
     */
    @JavascriptInterface
    public void nightMode(final int progress){
    	// Three modes, each run on the UI thread where window changes are made. -1 applies the
    	// system brightness. 0 restores the brightness last stored by this app. Any other value
    	// applies it and stores it. Example: 128 sets screenBrightness to 128/255 ≈ 0.502 and
    	// stores 128, so a later call with 0 brings back 0.502.
    	if (progress == -1) {	
        	mContext.runOnUiThread(new Runnable() {	
    				@Override
    				public void run() {
    					Constants.Ticai.PROGRESS_FLAG=-1;
    			  		//返回-1时,在系统设置中获取亮度值
    					int b = SystemBrightManager.getBrightness(mContext);
    			  		SystemBrightManager.setBrightness(mContext, b);	
    				}
    	    });
		}else if (progress == 0) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Constants.Ticai.PROGRESS_FLAG=0;
					//返回0时,在app中获取亮度值
					WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
			  		lp.screenBrightness = Constants.Ticai.PROGRESS / 255.0f;
			  		mContext.getWindow().setAttributes(lp);
				}
			});
		}else{
        	mContext.runOnUiThread(new Runnable() {	
    				@Override
    				public void run() {
    					WindowManager.LayoutParams lp = mContext.getWindow().getAttributes();
    			  		lp.screenBrightness = progress / 255.0f;
    			  		mContext.getWindow().setAttributes(lp);
    			  		Constants.Ticai.PROGRESS = progress;
    			  		Constants.Ticai.PROGRESS_FLAG=progress;
    				}
    	    });
		}
    }
    
    
    @JavascriptInterface
    public void closeWebView(){
    	// Called after finish so the closing transition slides to the right, mirroring the left
    	// slide used when screens open.
    	mContext.finish();
    	mContext.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
    
    
    @JavascriptInterface
    public void setUserID(String userID){
    	// commit writes the preference synchronously, before the database update.
    	SharedPreferences preferences = mContext.getSharedPreferences("AppPref", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString("userID", userID);
    	editor.commit();
    	// WsService连接的用户取自zendevo_user_token，重启服务以使用新用户
    	SQLiteDatabase db = new SqlOpenHelp(mContext, "zendevo", 2).getWritableDatabase();
    	// Delete-then-insert leaves exactly one row with id 1 holding the new user id, whether or
    	// not the row existed before.
    	db.execSQL("delete from zendevo_user_token where id=?", new Object[]{1});
    	db.execSQL("insert into zendevo_user_token(id, tokenId) values(?, ?)", new Object[]{1, userID});
    	// The database is closed before the service is stopped.
    	db.close();
    	mContext.stopService(new Intent(mContext, WsService.class));
    	
    }
    
    @JavascriptInterface
    public void uploadPic(String reqUrl,String access_token,String iden, String callBack){
    	// Note the renames: iden is sent as "album_id" and reqUrl as "requestUrl".
    	Intent intent = new Intent();
    	intent.setClass(mContext, UploadPicActivity.class);
    	intent.putExtra("access_token", access_token);
    	intent.putExtra("album_id", iden);
    	intent.putExtra("requestUrl", reqUrl);
    	intent.putExtra("callback", callBack);
		mContext.startActivity(intent);
    }
    
    
    @JavascriptInterface
    public void gotoSetting(){
    	// Opens the system Settings home screen, not a specific settings page.
    	Intent intent = new Intent(Settings.ACTION_SETTINGS);    	
		mContext.startActivity(intent);
    }
    
    @JavascriptInterface
    public void downloadPic(String url){
    	HttpUtils httpUtils = new HttpUtils();
    	// The file is named by the current time in milliseconds under a "zendevo" folder on
    	// external storage, giving a distinct name for each call.
    	String target = Environment.getExternalStorageDirectory()+"/zendevo/"+System.currentTimeMillis()+".jpg";//sd卡保存路径
    	httpUtils.download(url, target, true,true, new RequestCallBack<File>() {

			@Override
			public void onStart() {
				Log.d("zendevo","conn...");
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				// Both outcomes only show a toast; the page is not told the result.
				Toast.makeText(mContext, "图片已保存到"+Environment.getExternalStorageDirectory()+"/zendevo/", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(mContext, "下载失败！", Toast.LENGTH_SHORT).show();
			}
		});
    }
    
    @JavascriptInterface
    public String isInstall(String appName){
    	boolean isInstall;
    	UMShareAPI mShareAPI = UMShareAPI.get(mContext);
		if ("qq".equals(appName)||"QQ".equals(appName)||"qqpay".equals(appName)) {
			isInstall = mShareAPI.isInstall(mContext, SHARE_MEDIA.QQ);
		}else if ("weixin".equals(appName)||"weixinpay".equals(appName)) {
			isInstall = mShareAPI.isInstall(mContext, SHARE_MEDIA.WEIXIN);
		}else if ("sina".equals(appName)) {
			isInstall = mShareAPI.isInstall(mContext, SHARE_MEDIA.SINA);
		}else{
			isInstall = false;
		}

		return isInstall+"";
    }
    
    
    @JavascriptInterface
    public void chooseMultiPic(String paths){
    	Intent intent = new Intent();
    	intent.setClass(mContext, ChooseMultiPicActivity.class);
    	// choosePic "0" here and "1" in uploadMultiPic is the extra that tells the two launches of
    	// ChooseMultiPicActivity apart.
    	intent.putExtra("choosePic", "0");
    	intent.putExtra("paths", paths);
		mContext.startActivity(intent);
		mContext.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    
    @JavascriptInterface
    public void uploadMultiPic(String rType,String request,String type,String typeId,String entity_type,String entity_id,String entity_user
			,String messageid,String message,String paths,String os_version,String device_name
			,String access_token,String idfa,String udid,String nowsignature,String app_id,String channel,String VersionNum,String CodeVer){
    	// Same screen in mode "1". Every request, auth and device field from the page is forwarded
    	// under its own name as a string extra.
    	Intent intent = new Intent();
    	intent.setClass(mContext, ChooseMultiPicActivity.class);
    	intent.putExtra("choosePic", "1");
    	intent.putExtra("rType", rType);
    	intent.putExtra("request", request);
    	intent.putExtra("type", type);
    	intent.putExtra("typeId", typeId);
    	intent.putExtra("entity_type", entity_type);
    	intent.putExtra("entity_id", entity_id);
    	intent.putExtra("entity_user", entity_user);
    	intent.putExtra("messageid", messageid);
    	intent.putExtra("message", message);
    	intent.putExtra("paths", paths);
    	intent.putExtra("os_version", os_version);
    	intent.putExtra("device_name", device_name);
    	intent.putExtra("access_token", access_token);
    	intent.putExtra("idfa", idfa);
    	intent.putExtra("udid", udid);
    	intent.putExtra("nowsignature", nowsignature);
    	intent.putExtra("app_id", app_id);
    	intent.putExtra("channel", channel);
    	intent.putExtra("VersionNum", VersionNum);
    	intent.putExtra("CodeVer", CodeVer);
    	mContext.startActivity(intent);
		mContext.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    
    @JavascriptInterface
    public void alipayLogin(String metaData){
   
    }
    
    
    @JavascriptInterface
    public void exit(){
    	// Sends the user to the home screen first, then System.exit(0) ends the whole process, not
    	// just this activity.
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
    	System.exit(0);
    }

    
    @JavascriptInterface
    public int getDpi(){
    	DisplayMetrics metrics = new DisplayMetrics();  
    	mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);  
        return metrics.densityDpi; 
    }
}
