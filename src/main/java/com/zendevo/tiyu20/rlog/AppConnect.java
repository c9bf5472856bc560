/*
 * Collects device, network and app details into a URL query string, sends it to the log server
 * once at startup, and may show a dialog offering a newer app version. Callers go through one of
 * the static getInstance methods, which share a single AppURLConnection and a single AppConnect.
 * Building an instance runs getParams, which runs initMetaData and then joins the fields into
 * urlParams. Most constructors then start ConnectTask. ConnectTask fetches the server's XML in the
 * background, handleConnectResponse reads the version from it, and onPostExecute compares that
 * version with appVersion before calling UpdateDialog.
 */
package com.zendevo.tiyu20.rlog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.zendevo.tiyu20.util.VersionUtils;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SDK核心类，负责收集设备信息、连接服务器以及新版本提示。
 */
public final class AppConnect {

	/**
	 * Copied into libraryVersion by initMetaData and sent as the sdk_version query value.
	 */
	public static final String LIBRARY_VERSION_NUMBER = "1.5.3c";

	// AppConnect 缓存记录配置首选项名称
	static final String PREFERENCE = "appPrefrences";

	// ***********---------服务器URL-----------*************/
	static final String BASE_REDIRECT_DOMAIN = "as.tracker.example";// App Connect Redirect域名
	static final String OFFER_SERVICE_URL = "https://as.tracker.example/I/?method=mc.sys.common.log";// 服务器网址
	static final String USER_SERVICE_URL_POST = "https://as.tracker.example/";// 发送用户数据服务器网址
	
	// SDK日志前缀标记
	protected static final String SDK_TAG = "RLOG_SDK";

	/**
	 * Query key that AppURLConnection.connectToURL adds, with the current time in milliseconds, on
	 * its non-proxy path.
	 */
	static final String CURRENT_TIME = "at";
	static final String NOTIFY_ID = "nyid";
	static final String REFERRAL_URL = "InstallReferral";
	static final String APP_ID_NAME = "app_id";
	static final String POST_URL_PATH = "user_info";
	/**
	 * These type fragments start and end with '&', so the parameter string, which begins with
	 * app_id=, can follow them directly: OFFER_SERVICE_URL + CONNECT_URL_PATH + "app_id=..." gives
	 * "...log&type=wapxconnect&app_id=...".
	 */
	static final String CONNECT_URL_PATH = "&type=wapxconnect&";
	static final String USERDATA_URL_PATH = "&type=wapxuserdata&";
	static final String APP_UPDATE_URL_PATH = "&type=wapxupdate&";
	static final String CONNECT = "AppConnect";
	static final String PRIMARY_COLOR = "PrimaryColor";

	/**
	 * SharedPreferences key holding the generated device id, so later runs reuse it instead of
	 * making a new one.
	 */
	static final String EMULATOR_DEVICE_ID = "emulatorDeviceId";

	static final String DEVICE_PLATFORM_TYPE = "android";

	/***********---------以下为SDK相关字段-----------*************/
	final String MAC_ADDRESS = "mac";
	/**
	 * Query keys that getParams writes in a fixed order.
	 */
	final String NET_TYPE = "net";
	final String DEVICE_SIM_IMSI = "imsi";
	final String DEVICE_ID_NAME = "udid";
	final String DEVICE_NAME = "device_name";
	final String DEVICE_TYPE_NAME = "device_type";
	final String DEVICE_OS_VERSION_NAME = "os_version";
	final String DEVICE_COUNTRY_CODE = "country_code";
	final String DEVICE_LANGUAGE = "language";
	final String APP_VERSION_NAME = "app_version";
	final String CONNECT_LIBRARY_VERSION_NAME = "sdk_version";
	final String APP_ACT = "act";
	final String USER_STR = "userid";
	final String APP_CHANNEL = "channel";
	final String DEVICE_SCREEN_WIDTH = "device_width";
	final String DEVICE_SCREEN_HEIGHT = "device_height";

	/**
	 * Shared by every getInstance variant: the first call creates the instance, and finalize sets
	 * it back to null.
	 */
	private static AppConnect appConnectInstance = null;

	// 连接任务
	private ConnectTask connectTask = null;

	/**
	 * Set by getParams and read later by initMetaData and UpdateDialog, so getParams must run
	 * before either of them.
	 */
	private Context context = null;
	private String deviceID = "";
	private String deviceName = "";
	private String deviceType = "";
	private String deviceOSVersion = "";
	private String deviceCountryCode = "";
	private String deviceLanguage = "";
	private String appID = "";
	private String appVersion = "";
	private String libraryVersion = "";
	private String channel = "";
	
	/**
	 * getParams appends to whatever urlParams already holds, so each constructor calls it once, on
	 * the initial empty value.
	 */
	private String urlParams = "";
	private String deviceScreenDensity = "";
	private int deviceScreenWidth = 0;
	private int deviceScreenHeight = 0;

	/**
	 * Static, and set to false by either dialog button. The shown code never sets it back to true,
	 * so once the user answers, onPostExecute shows no further update prompt in this process.
	 */
	private static boolean isUpdate = true;
	private String update_message = "";

	/**
	 * Filled only from a response whose Success element is "true" and whose Version element is not
	 * empty.
	 */
	private String server_version = "";

	private String simIMSI = "";
	private String netType = "";
	/**
	 * Either "mac" followed by the hardware address with its colons removed, or "" when the WiFi
	 * lookup failed.
	 */
	private String mac_address = "";
	/**
	 * Written only by getInstance(String, Context) and read back through getrlogId.
	 */
	private static String rlog_id = "";

	/**
	 * Created once, and its cmwap flag is fixed by setCmwapConnected at that moment, even if the
	 * network changes later.
	 */
	private static AppURLConnection appURLConnection = null;

	public AppConnect() {
	}

	/**
	 * Compares the active network's extra info case-insensitively: "CMWAP" becomes "cmwap", which
	 * contains "wap", so requests go through the proxy path. It only ever sets the flag to true.
	 */
	public static void setCmwapConnected(Context context, AppURLConnection appurlconnection) {
		// checkCmwap
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if ((info != null) && (info.getExtraInfo() != null) && (info.getExtraInfo().toLowerCase().contains("wap"))) {
			appurlconnection.setCmwap(true);
		}
	}

	public static AppConnect getInstance(String rlogId, Context context) {
		// Stored before the instance lookup, so each call overwrites rlog_id even when an existing
		// instance is returned.
		rlog_id = rlogId;
		return appConnectInstance = getInstance(context);
	}
	public static AppConnect getInstance(Context context) {
		if (appURLConnection == null) {
			appURLConnection = new AppURLConnection();
			setCmwapConnected(context, appURLConnection);
		}

		// Only the first call's context is used; later calls return the existing instance
		// unchanged.
		if (appConnectInstance == null) {
			appConnectInstance = new AppConnect(context);
		}
		return appConnectInstance;
	}

	public static AppConnect getInstance(Context context, String user_str) {
		if (appURLConnection == null) {
			appURLConnection = new AppURLConnection();
			setCmwapConnected(context, appURLConnection);
		}
		// user_str reaches the query only when this call creates the instance.
		if (appConnectInstance == null) {
			appConnectInstance = new AppConnect(context, user_str);
		}
		return appConnectInstance;
	}
	
	/**
	 * Gets the single instance of AppConnect.
	 * 
	 * @param context
	 *            the context
	 * @return appConnectInstance the instance of AppConnect
	 */
	public static AppConnect getInstanceNoConnect(Context context) {
		if (appURLConnection == null) {
			appURLConnection = new AppURLConnection();
			setCmwapConnected(context, appURLConnection);
		}
		if (appConnectInstance == null) {
			// The int constructor only collects parameters, so no connection is started.
			appConnectInstance = new AppConnect(context, 0);
		}
		return appConnectInstance;
	}

	/**
	 * 获取AppConnect SDK的单个实例。
	 * 
	 * @param context
	 *            the context
	 * @return appConnectInstance the instance of AppConnect
	 */
	public static AppConnect getInstance(Context context, int flag) {
		if (appURLConnection == null) {
			appURLConnection = new AppURLConnection();
			setCmwapConnected(context, appURLConnection);
		}
		if (appConnectInstance == null) {
			appConnectInstance = new AppConnect(context, flag);
		}
		return appConnectInstance;
	}

	/**
	 * The method is private, based on the Singleton Design Pattern
	 * 
	 * @param context
	 *            到context
	 */
	@SuppressWarnings("deprecation")
	private AppConnect(Context context) 
	{
		// getParams also sets this.context, which initMetaData needs.
		urlParams = getParams(context);

        // Fire off a thread to do Call Connect method.
        if (Looper.myLooper() == null) 
        {
                // Looper.prepare throws if the thread already has a Looper, which is why it is
                // called only when none exists.
                Looper.prepare();
        }
        
        // doInBackground runs away from the calling thread, and its Boolean result goes to
        // onPostExecute.
        connectTask = new ConnectTask();
        connectTask.execute();
	}
	
	/**
	 * The method is private, based on the Singleton Design Pattern
	 * 
	 * @param context
	 */
	private AppConnect(Context context, String userstr) {
		this.context = context;
		urlParams = getParams(context);

		// getParams never ends in '&', so the separator is added here. user_str is encoded as a
		// query value.
		urlParams += "&" + USER_STR + "=" + Uri.encode(userstr);

		// Fire off a thread to do Call Connect method.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		
		connectTask = new ConnectTask();
		connectTask.execute();

	}

	// 只收集参数，不连接服务器
	public AppConnect(Context context, int flag) {
		// flag is not read; this instance stays offline and ConnectTask is never started.
		urlParams = getParams(context);
	}

	protected String  getrlogId() {
		return rlog_id;
	}

	/**
	 * 取得ConnectURL后的请求参数.
	 * 
	 * @param context
	 *            the context
	 * @return urlParams 参数字符串
	 */
	public String getParams(Context context) {
		this.context = context;
		initMetaData();

		// Each pair ends with '&' except act, so the string never ends with a separator; optional
		// pairs add their own leading '&'.
		urlParams += APP_ID_NAME + "=" + appID + "&";
		urlParams += DEVICE_ID_NAME + "=" + deviceID + "&";
		urlParams += DEVICE_SIM_IMSI + "=" + simIMSI + "&";
		urlParams += NET_TYPE + "=" + netType + "&";
		urlParams += APP_VERSION_NAME + "=" + appVersion + "&";
		urlParams += CONNECT_LIBRARY_VERSION_NAME + "=" + libraryVersion + "&";
		urlParams += DEVICE_NAME + "=" + deviceName + "&";
		urlParams += DEVICE_TYPE_NAME + "=" + deviceType + "&";
		urlParams += DEVICE_OS_VERSION_NAME + "=" + deviceOSVersion + "&";
		urlParams += DEVICE_COUNTRY_CODE + "=" + deviceCountryCode + "&";
		urlParams += DEVICE_LANGUAGE + "=" + deviceLanguage + "&";
		// For example, package com.example.app with a MainActivity context gives
		// act=com.example.app.MainActivity.
		urlParams += APP_ACT + "=" + context.getPackageName() + "."
						+ context.getClass().getSimpleName();
		
		// The channel pair is added only when channel is non-empty.
		if(channel != null && !"".equals(channel))
		{
			urlParams += "&";
			urlParams += APP_CHANNEL + "=" + channel;
		}
		
		// Both dimensions are added only when both are positive, which happens only when the
		// display metrics were read.
		if(deviceScreenWidth > 0 && deviceScreenHeight > 0)
		{
			urlParams += "&";
			urlParams += DEVICE_SCREEN_WIDTH + "=" + deviceScreenWidth + "&";
			urlParams += DEVICE_SCREEN_HEIGHT + "=" + deviceScreenHeight;
		}
	
		// Only spaces are encoded: device_name "Pixel 7" becomes "Pixel%207", and other characters
		// pass through unchanged.
		return urlParams.replaceAll(" ", "%20");
	}

	/**
	 * 初始化SDK需要的数据，如应用版本、设备ID等初始化数据
	 */
	public void initMetaData() {

		// Any exception caught by the outer try stops the remaining steps, leaving later fields at
		// their previous values. For example, a failure in getPackageInfo leaves every field at
		// "".
		PackageManager packageManager = context.getPackageManager();
		
		try 
		{
			appVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
			deviceType = DEVICE_PLATFORM_TYPE;
			deviceName = Build.MODEL;
			deviceOSVersion = android.os.Build.VERSION.RELEASE;
			deviceCountryCode = Locale.getDefault().getCountry();
			deviceLanguage = Locale.getDefault().getLanguage();
			TelephonyManager tm1 = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
			// Set only when READ_PHONE_STATE is granted; on Android Q and later the ANDROID_ID
			// value is used instead of the subscriber id.
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					simIMSI = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				} else {
					simIMSI = tm1.getSubscriberId();
				}
			}

			try {
			    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			    WifiInfo info = wifi.getConnectionInfo();
			    // If getMacAddress returns null, the NullPointerException is caught and
			    // mac_address stays "".
			    mac_address = MAC_ADDRESS + info.getMacAddress().replaceAll(":", "");
            }catch (Exception e) {
				AppLog.w(SDK_TAG, "Permission.ACCESS_WIFI_STATE is not found or the device is Emulator, Please check it!");
			}
			
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				// Mobile networks report their extra info, such as an APN name, in lower case;
				// other networks report their type name, such as "wifi".
				if (activeNetInfo == null) {
					netType = "";
				} else if (activeNetInfo.getTypeName().toLowerCase().equals("mobile") && activeNetInfo.getExtraInfo() != null) {
					netType = activeNetInfo.getExtraInfo().toLowerCase();
				}
				else
				{
					netType = activeNetInfo.getTypeName().toLowerCase();
				}


				Log.d(SDK_TAG, "The net is: " + netType);
			}catch (Exception e) {
				e.printStackTrace();
			}

			// SDK版本号
			libraryVersion = LIBRARY_VERSION_NUMBER;

			// 应用的首选项名称 ("appPrefrences")
			SharedPreferences settings = context.getSharedPreferences(
					PREFERENCE, Context.MODE_PRIVATE);

			// 取设备ID
			TelephonyManager tm = (TelephonyManager) this.context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// deviceID comes from ANDROID_ID on Q and later, otherwise from getDeviceId, and is
			// then adjusted below.
			if (tm != null) 
			{
				//取设备唯一标识,根据安卓版本分别处理
				if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q ){
					deviceID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				}
				else{
					deviceID = tm.getDeviceId();
				}

				// 当设备号为空时,设为"0"
				if (deviceID == null || deviceID.length() == 0) {
					deviceID = "0";
				}
				
				try {
					deviceID = deviceID.toLowerCase();
					Integer flag = 2;
					try {
						// "0" or "000000000000000" parse to 0. A 15-digit IMEI exceeds the int
						// range and throws, and an id containing letters also throws; in both
						// cases flag stays 2 and the id is kept.
						flag = Integer.parseInt(deviceID);
					} catch (NumberFormatException e) {
						Log.e("rlog", e.toString());
					}

					// With id 0 and no MAC, the id becomes "emulator" plus 32 generated
					// characters, lower-cased and committed under EMULATOR_DEVICE_ID; a stored
					// value is reused instead.
					if (flag == 0  && mac_address.equals("")) {
						StringBuffer s = new StringBuffer();
						s.append("EMULATOR");
						String emulatorDeviceId = settings.getString(
								EMULATOR_DEVICE_ID, null);
						if (emulatorDeviceId == null || emulatorDeviceId.equals("")) {
							int len = 32;
							String base = "1234567890abcdefghijklmnopqrstuvw";
							for (int i = 0; i < len; i++) {
								int number = (int) (Math.random() * 100.0) % 30;
								s.append(base.charAt(number));
							}
							deviceID = s.toString().toLowerCase();
							SharedPreferences.Editor editor = settings.edit();
							editor.putString(EMULATOR_DEVICE_ID, deviceID);
							editor.commit();
						} else {
							deviceID = emulatorDeviceId;
						}
					} else {
						// With id 0 and a MAC, the id becomes the "mac"-prefixed address.
						if(flag == 0)
						{
							if(mac_address != null && !"".equals(mac_address.trim()))
							{	
								deviceID = mac_address;
							}
						}
					}
				} catch (NumberFormatException e) {
					Log.e("rlog", e.toString());
				}
			} 
			else 
			{
				// Without a TelephonyManager the id is null, and getParams then sends udid=null
				// through string concatenation.
				deviceID = null;
			}

			// 设备的屏幕宽和高
			try {
				// Any failure while reading the metrics leaves width and height at 0, so getParams
				// leaves both out.
				DisplayMetrics dm = new DisplayMetrics();
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
				deviceScreenWidth = dm.widthPixels;
				deviceScreenHeight = dm.heightPixels;
			} catch (Exception e) {
				Log.e("rlog", e.toString());
			}

			String refer = settings.getString(REFERRAL_URL, null);
			if ((refer == null) || refer.equals("")) {
			}
		} catch (Exception e) {
			Log.e("rlog", e.toString());
		}

	}

	@SuppressWarnings("deprecation")
	private boolean handleConnectResponse(String response) {
		boolean isSuccess = false;
		try {
			Document returnXml = buildDocument(response);
			if (returnXml != null && returnXml.getElementsByTagName("Version") != null) {
				String success = getNodeTrimValue(returnXml.getElementsByTagName("Success"));
				String _version = getNodeTrimValue(returnXml.getElementsByTagName("Version"));
				this.update_message = getNodeTrimValue(returnXml.getElementsByTagName("Update_tip"));
				if (success != null && success.equals("true")) {
					isSuccess = true;
					if (_version != null && !"".equals(_version))
						server_version = _version;
				}
			}
			return isSuccess;
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	private void UpdateDialog(final String url)
	{
		// 创建新版提示对话框
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setTitle("新版提示");
			if(this.update_message != null && !"".equals(this.update_message.trim()))
				builder.setMessage("有新版本("+server_version+")，是否下载？\n"+this.update_message);
			else
				builder.setMessage("有新版本("+server_version+")，是否下载？");	

			// 设置对话框确定按键
			builder.setPositiveButton("下载", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					//通过网址调用手机的自带浏览器访问
					Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// startActivity from a context that is not an Activity requires
					// FLAG_ACTIVITY_NEW_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);

					isUpdate = false;
				}
			});
			// 设置对话框取消按键
			builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					isUpdate = false;
				}
			});

			builder.show();
		}
		catch(Exception e)
		{}
	}

	private Document buildDocument(String responseXml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 禁止DOCTYPE，防止外部实体注入；不支持该特性的解析器保持默认
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignored) {
			}
			// The response is parsed as UTF-8 bytes. Any parse or configuration failure returns
			// null, which handleConnectResponse treats as failure.
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(responseXml.getBytes("UTF-8"));
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document returnXml = db.parse(byteInputStream);
			return returnXml;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获取节点列表中第一个元素的文本内容（去除首尾空白），内容为空时返回null
	 */
	private String getNodeTrimValue(NodeList nodes) {
		// Joins the values of the first matching element's child nodes and trims the result.
		// "<Version> 2.1 </Version>" gives "2.1", a missing element gives null, and
		// whitespace-only text gives "".
		Element currentNode = (Element) nodes.item(0);
		if (currentNode != null) 
		{
			NodeList childNodes = currentNode.getChildNodes();
			int childNodeSize = childNodes.getLength();
			String value = "";
			for (int i = 0; i < childNodeSize; i++) {
				Node childNode = childNodes.item(i);
				if (childNode != null) {
					value += childNode.getNodeValue();
				}
			}
			if (value == null || value.equals("")) {
				return null;
			}
			return value.trim();
		} else {
			return null;
		}
	}

	@Override
	public void finalize() {
		// Clears the shared singleton, so the next getInstance call builds a new instance.
		appConnectInstance = null;
	}

	/**
	 * 第一次访问服务器（连接服务器）
	 * 
	 */
	private class ConnectTask extends android.os.AsyncTask<Void, Void, Boolean> 
	{

        /**
         * 连接服务器.
         */
        protected Boolean doInBackground(Void... arg0) 
        {
            // A null response, which connectToURL returns on any failure, gives false.
            String params = urlParams;
            String response = appURLConnection.connectToURL(OFFER_SERVICE_URL + CONNECT_URL_PATH, params);
            if (response != null) 
            {
                return handleConnectResponse(response);
            }
            return false;
        }
        /**
         * 响应Connect传回的内容.
         * @param isSuccess  传回的操作是否成功
         */
        protected void onPostExecute(Boolean isSuccess) 
        {
			try{
				// Prompts only while isUpdate is true, a server version was received, and
				// VersionUtils.compareVersion(server_version, appVersion) returns a positive
				// value. Exceptions are swallowed.
				if(isUpdate && server_version != null && !"".equals(server_version))
				{
					if(VersionUtils.compareVersion(server_version, appVersion) > 0)
					{
						// The update link reuses the collected parameters with the update type
						// fragment.
						UpdateDialog(OFFER_SERVICE_URL + APP_UPDATE_URL_PATH + urlParams);
					}
				}
			}
			catch(Exception e)
			{}
        }
	}

}
