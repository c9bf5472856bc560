/*
 * Shows a route on the Baidu map from the user's start point to a destination that arrives as
 * intent extras, with driving, transit and walking tabs. onCreate marks the destination and either
 * gets a start point or uses the one stored in Ticai. resv saves a fresh fix back into Ticai
 * before initTime reads it. initTime runs three one-off searches that only fill in the tab
 * duration labels. Tab taps in onClick send a search through the shared mSearch, and the
 * activity's own onGet*Result callbacks draw the chosen route, the walking step list or the
 * transit pages. startNavi opens an external map app, and falls back to Baidu navigation if that
 * fails.
 */
package com.zendevo.tiyu20;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.zendevo.tiyu20.Constants.Ticai;
import com.zendevo.tiyu20.util.UiUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registered as the result listener of mSearch only, so these callbacks run for searches started
 * from onClick; initTime's searches use their own listeners.
 */
public class RoutePlanActivity extends Activity implements OnGetRoutePlanResultListener,View.OnClickListener {

	/**
	 * Holds the last route line assigned by a callback: the driving tab callback or any initTime
	 * callback. onClick and transit page changes reset it to null; the driving callback reads it
	 * right after setting it, to place the info window.
	 */
	RouteLine<?> route = null;

	MapView mMapView = null; // 地图View
	BaiduMap mBaidumap = null;

	RoutePlanSearch mSearch = null; // 搜索模块
	// 外面传入的
	private String lng;
	/**
	 * The destination's coordinates come as decimal strings and are parsed with Double.parseDouble
	 * wherever a LatLng is built, so a missing or non-numeric lat or lng extra throws at that
	 * point.
	 */
	private String lat;
	private String address;
	private String name;
	private String city;
	// 起点
	private double startLat;
	/**
	 * Local copy of the start point from Ticai, refreshed by initTime; startBaiduNavi and every
	 * tab search read these fields.
	 */
	private double startLng;
	private String startAddress;

	private LinearLayout drive, transit, walk;
	private ImageView imgCar, imgBus, imgWalk,imgBack;
	private TextView txtCar, txtBus, txtWalk;

	// 弹出抽屉
	private SlidingDrawer slidingDrawer;
	private ListView listView;
	private ImageView ib_arrow, ib_arrowdown;
	// 显示公交的信息
	private ViewPager viewPager;
	/**
	 * One inflated page per transit route line, rebuilt by showGuide on each transit result;
	 * GuidePageAdapter reads it by position.
	 */
	private ArrayList<View> pageViews;//引导界面的View数组
	/**
	 * Kept so onDestroy can unregister GPS updates if no fix arrived; stays null when GPSLocation
	 * was never called.
	 */
	private LocationListener gpsListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// 8.0及以上透明或悬浮的Activity修正屏幕方向
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (UiUtils.isTranslucentOrFloating(this)) {
				UiUtils.fixOrientation(this);
			}
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routeplan);

		// All five extras are read once here; city is passed only to the transit searches.
		lng = getIntent().getStringExtra("lng");
		lat = getIntent().getStringExtra("lat");
		address = getIntent().getStringExtra("address");
		name = getIntent().getStringExtra("name");
		city = getIntent().getStringExtra("city");
		// 初始化地图
		mMapView = (MapView) findViewById(R.id.map);
		mBaidumap = mMapView.getMap();
		// 三个块儿
		drive = (LinearLayout) findViewById(R.id.drive);
		drive.setOnClickListener(this);
		transit = (LinearLayout) findViewById(R.id.transit);
		transit.setOnClickListener(this);
		walk = (LinearLayout) findViewById(R.id.walk);
		walk.setOnClickListener(this);
		// 返回
		imgBack = (ImageView) findViewById(R.id.img_back);
		imgBack.setOnClickListener(this);
		// 背景控制
		imgCar = (ImageView) findViewById(R.id.img_car);
		imgBus = (ImageView) findViewById(R.id.img_bus);
		imgWalk = (ImageView) findViewById(R.id.img_walk);
		// 文字控制
		txtCar = (TextView) findViewById(R.id.txt_car);
		txtBus = (TextView) findViewById(R.id.txt_bus);
		txtWalk = (TextView) findViewById(R.id.txt_walk);
		// 底下的模块
		listView = (ListView) findViewById(R.id.listview);

		slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
		ib_arrow = (ImageView) findViewById(R.id.arrow);
		ib_arrowdown = (ImageView) findViewById(R.id.arrowdown);
		slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				ib_arrow.setVisibility(View.GONE);
				ib_arrowdown.setVisibility(View.VISIBLE);

			}
		});
		slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				ib_arrow.setVisibility(View.VISIBLE);
				ib_arrowdown.setVisibility(View.GONE);
			}
		});
		// Opens with the driving tab highlighted; no route is drawn until a tab is tapped.
		imgCar.setBackgroundResource(R.drawable.carset);
		txtCar.setTextColor(getResources().getColor(R.color.app_blue));

		imgBus.setBackgroundResource(R.drawable.bus);
		txtBus.setTextColor(getResources().getColor(R.color.app_gray));

		imgWalk.setBackgroundResource(R.drawable.walk);
		txtWalk.setTextColor(getResources().getColor(R.color.app_gray));
		
		
		viewPager = (ViewPager) findViewById(R.id.guidePages);
		viewPager.setVisibility(View.GONE);

		// The Ticai fields are shared static state, so a start point found earlier (for example by
		// resv on a previous visit) is used here without locating again.
		startLat = Ticai.STARTLAT;
		startLng = Ticai.STARTLNG;
		startAddress = Ticai.STARTADDRESS;
		// A start latitude of 0 means no start point is known yet. Only then is a new fix
		// requested, or the user is asked to turn on GPS; otherwise the tab times are searched.
		if (startLat == 0) {
			// 起点为0的时候，重新定位
			LocationManager alm = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			// With GPS on, a fix leads via showInfo and resv to initTime; with GPS off the
			// settings dialog appears, and returning from settings calls GPSLocation through
			// onActivityResult.
			if (alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
				GPSLocation();
			} else {
				showInfo(null, -1);
			}
		} else {
			initTime();
		}

		mSearch = RoutePlanSearch.newInstance();
		mSearch.setOnGetRoutePlanResultListener(this);

		// The destination marker and its info window are drawn here first; onClick for the driving
		// tab draws them again because it clears the map.
		LatLng pt1 = new LatLng(Double.parseDouble(lat),
				Double.parseDouble(lng));
		BitmapDescriptor bd = BitmapDescriptorFactory
				.fromResource(R.drawable.end);
		MarkerOptions option = new MarkerOptions().position(pt1).icon(bd);
		mBaidumap.addOverlay(option);

		// 定义中心点
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(pt1);
		mBaidumap.animateMapStatus(u);
		View daohang_item = getLayoutInflater().inflate(
				R.layout.daohang_item, null);
		// 展示详细信息
		TextView txt_address = (TextView) daohang_item.findViewById(R.id.txt_address);
		txt_address.setText(address);
		TextView txt_name = (TextView) daohang_item.findViewById(R.id.txt_name);
		txt_name.setText(name);
		InfoWindow mInfoWindow = new InfoWindow(daohang_item, pt1, -47);
		mBaidumap.showInfoWindow(mInfoWindow);
		ImageButton btn_daohang = (ImageButton) daohang_item
				.findViewById(R.id.btn_daohang);
		btn_daohang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击导航
				startNavi();
			}
		});
		slidingDrawer.setVisibility(View.GONE);

	}

	// 开始GPS定位
	private void GPSLocation() {
		// Asks the GPS provider for updates with no minimum time or distance, and the listener
		// unregisters itself after the first fix, so only one location is used. Any exception
		// thrown while registering is caught and ignored, and then no fix is requested.
		Toast.makeText(this, "正在定位中...", Toast.LENGTH_LONG).show();
		// 1.获取位置管理器
		try {
			LocationManager locationManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			criteria.setCostAllowed(false);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			String provider = LocationManager.GPS_PROVIDER;

			// 2.注册位置监听器
			locationManager.requestLocationUpdates(provider, 0, 0f,
					gpsListener = new LocationListener() {		// 位置发生改变后调用
						// Type 2 sends the fix down the coordinate branch of showInfo, which leads
						// to reverse geocoding.
						public void onLocationChanged(Location location) {
							showInfo(location, 2);
							locationManager.removeUpdates(this);
						}

						// provider 被用户关闭后调用
						public void onProviderDisabled(String provider) {

						}

						// provider 被用户开启后调用
						public void onProviderEnabled(String provider) {

						}

						// provider 状态变化时调用
						public void onStatusChanged(String provider, int status,Bundle extras) {

						}
					});

		} catch (Exception e) {
		}

	}

	/**
	 * infotype -1 shows the turn-on-GPS dialog; 1 or 2 with a non-null location rounds the
	 * coordinates and geocodes them; any other value, or a null location, does nothing.
	 */
	private void showInfo(Location location, int infotype) {
		if (infotype == -1) {// GPS未打开
			AlertDialog.Builder ibuilder = new AlertDialog.Builder(
					RoutePlanActivity.this);
			ibuilder.setMessage("为了方便寻找附近彩店，请先打开GPS");
			ibuilder.setTitle("提示");
			ibuilder.setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// Request code 0; onActivityResult ignores the code and result and
							// always calls GPSLocation again.
							startActivityForResult(intent, 0);
							dialog.dismiss();
						}
					});
			ibuilder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			Dialog dialog = ibuilder.create();
			dialog.show();
		} else if (infotype == 2
				|| infotype == 1) {
			if (location != null) {
				// Rounds to at most six decimals using Locale.US, so the separator is a dot and
				// Double.parseDouble can read it back, e.g. 39.9087654321 becomes "39.908765".
				DecimalFormat df = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
				double lat = Double.parseDouble(df.format(location
						.getLatitude()));
				double lng = Double.parseDouble(df.format(location
						.getLongitude()));
				resv(lat, lng);
			}

		}
	}

	
	/**
	 * Converts a coordinate to an address with a one-off GeoCoder that destroys itself in its
	 * callback. Only a successful result stores the start point; on failure nothing is saved and
	 * initTime is not run.
	 */
	public void resv(final double lat, final double lng) {
		// 创建GeoCoder实例对象
		final GeoCoder geoCoder = GeoCoder.newInstance();
		// 发起反地理编码请求(经纬度->地址信息)
		ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
		// 设置反地理编码位置坐标
		reverseGeoCodeOption.location(new LatLng(lat, lng));
		geoCoder.reverseGeoCode(reverseGeoCodeOption);
		// 设置查询结果监听者
		geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				geoCoder.destroy();
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
					return;
				}
				// 获取反地理编码结果
				Ticai.STARTLAT = lat;
				Ticai.STARTLNG = lng;

				// 详细地址
				Ticai.STARTADDRESS = result.getAddress();
				initTime();
				// Passes a JavaScript string with province, city, longitude and latitude, in that
				// order, to App.instance.webViewThread.
				App.instance.webViewThread("javascript:Global.handleGPSCallBack('"
								+ result.getAddressDetail().province
								+ "','"
								+ result.getAddressDetail().city
								+ "','"
								+ lng
								+ "','"
								+ lat
								+ "');");
			}
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
			}
		});
	}

	/**
	 * Starts three searches at once, one per transport mode, each on its own RoutePlanSearch with
	 * its own listener. Each result therefore updates only its own tab label, and each search
	 * destroys itself when its result comes in. Nothing is drawn on the map here.
	 */
	private void initTime() {
		startLat = Ticai.STARTLAT;
		startLng = Ticai.STARTLNG;
		startAddress = Ticai.STARTADDRESS;

		LatLng start = new LatLng(startLat, startLng);
		LatLng end = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
		
		// Only the driving callback is filled in for this instance; its walking and transit
		// callbacks do nothing.
		RoutePlanSearch mSearchCar = RoutePlanSearch.newInstance();
		mSearchCar.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
			
			@Override
			public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
				
			}

			@Override
			public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
				
			}

			@Override
			public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
				mSearchCar.destroy();
				if (drivingRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
					route = drivingRouteResult.getRouteLines().get(0);
					
					// getDuration is in seconds and integer division drops the remainder, e.g. 754
					// seconds shows "12分钟".
					txtCar.setText(route.getDuration() / 60 + "分钟");
				}
			}
		});
		RoutePlanSearch mSearchWalk = RoutePlanSearch.newInstance();
		mSearchWalk.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
			
			@Override
			public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
				mSearchWalk.destroy();
				if (walkingRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
					route = walkingRouteResult.getRouteLines().get(0);
					
					txtWalk.setText(route.getDuration() / 60 + "分钟");
				}
			}
			
			@Override
			public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
				
			}
			
			@Override
			public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
				
			}
		});
		
		// The transit search is the only one of the three that also needs the city.
		RoutePlanSearch mSearchBus = RoutePlanSearch.newInstance();
		mSearchBus.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
			
			@Override
			public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
				
			}
			
			@Override
			public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
				mSearchBus.destroy();
				if (transitRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
					route = transitRouteResult.getRouteLines().get(0);
					
					txtBus.setText(route.getDuration() / 60 + "分钟");
				}
			}
			
			@Override
			public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
				
			}
		});
		// 自驾
		mSearchCar.drivingSearch((new DrivingRoutePlanOption())
				.from(PlanNode.withLocation(start))
				.to(PlanNode.withLocation(end)));
		// 步行
		mSearchWalk.walkingSearch((new WalkingRoutePlanOption())
				.from(PlanNode.withLocation(start))
				.to(PlanNode.withLocation(end)));
		// 公交
		mSearchBus.transitSearch((new TransitRoutePlanOption())
				.from(PlanNode.withLocation(start)).city(city)
				.to(PlanNode.withLocation(end)));


	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 步行 查询线路结果回调
	 */
	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
		// A null result or any error shows the toast. Only NO_ERROR draws a route, so other error
		// codes stop after the toast.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "未获取到步行路径", Toast.LENGTH_SHORT).show();
		}
		if (result == null || result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			// 起终点或途经点地址有歧义
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			WalkingRouteLine walkingLine = result.getRouteLines().get(0);
			List<WalkingRouteLine.WalkingStep> walkingStepList = walkingLine.getAllStep();
			// Fills the drawer list with the first route's steps; the drawer is visible only on
			// the walking tab.
			listView.setAdapter(new WalkListAdapter(this, walkingStepList));
			// Registering the overlay as marker click listener lets it handle taps on its own
			// route markers.
			WalkingRouteOverlay overlay = new MyWalkingRouteOverlay(mBaidumap);
			mBaidumap.setOnMarkerClickListener(overlay);
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			overlay.zoomToSpan();
			View daohang_item = getLayoutInflater().inflate(
					R.layout.daohang_item, null);
			// 展示详细信息
			TextView txt_address = (TextView) daohang_item.findViewById(R.id.txt_address);
			txt_address.setText(address);
			TextView txt_name = (TextView) daohang_item.findViewById(R.id.txt_name);
			txt_name.setText(name);
			ImageButton btn_daohang = (ImageButton) daohang_item
					.findViewById(R.id.btn_daohang);
			btn_daohang.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 点击导航
					startNavi();
				}
			});
			// The info window is anchored at the route's terminal, which can differ slightly from
			// the raw destination passed in.
			InfoWindow mInfoWindow = new InfoWindow(daohang_item, walkingLine
					.getTerminal().getLocation(), -47);
			mBaidumap.showInfoWindow(mInfoWindow);

			// 定义中心点
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(walkingLine
					.getTerminal().getLocation());
			mBaidumap.animateMapStatus(u);
		}
	}

	/**
	 * Builds a geo: URI from the destination and encoded address. If startActivity throws, for
	 * example when no app can handle the URI, it falls back to Baidu navigation from the stored
	 * start point.
	 */
	public void startNavi() {
		// 调用地图应用导航，失败时使用百度导航
		try {
			Uri mUri = Uri.parse("geo:" + lat + "," + lng + "?q=" + Uri.encode(address));
			Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
			startActivity(mIntent);
		} catch (Exception e) {
			startBaiduNavi();
		}
	}

	/**
	 * Uses the start point last copied from Ticai, which is 0,0 if no start point was ever found.
	 */
	private void startBaiduNavi() {
		LatLng pt1 = new LatLng(startLat, startLng);
		LatLng pt2 = new LatLng(Double.parseDouble(lat),
				Double.parseDouble(lng));
		NaviParaOption para = new NaviParaOption().startPoint(pt1)
				.endPoint(pt2).startName(startAddress).endName(address);
		// If the Baidu map app cannot navigate, the exception is ignored and nothing happens.
		try {
			BaiduMapNavigation.openBaiduMapNavi(para, this);
		} catch (BaiduMapAppNotSupportNaviException e) {
		}
	}

	/**
	 * 公交车路线规划结果回调
	 */
	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {
		// Uses the same error handling as the walking callback: toast on any failure, return on
		// null or ambiguous address, draw only on NO_ERROR.
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "未获取到公交地铁信息", Toast.LENGTH_SHORT).show();
		}
		if (result == null || result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			// 起终点或途经点地址有歧义
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			TransitRouteOverlay overlay = new MyTransitRouteOverlay(mBaidumap);
			mBaidumap.setOnMarkerClickListener(overlay);
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			overlay.zoomToSpan();
			// Draws the first line right away; showGuide builds one page for every line, so
			// swiping to another page redraws the map.
			showGuide(result.getRouteLines());
		}
	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		if (result == null|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(this, "未获取到驾车路径", Toast.LENGTH_SHORT).show();
		}
		if (result == null || result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
			// 起终点或途经点地址有歧义
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			// Stored in route so that the info window and map centre below can use its terminal.
			route = result.getRouteLines().get(0);

			DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(
					mBaidumap);
			mBaidumap.setOnMarkerClickListener(overlay);
			overlay.setData(result.getRouteLines().get(0));
			overlay.addToMap();
			overlay.zoomToSpan();

			View daohang_item = getLayoutInflater().inflate(
					R.layout.daohang_item, null);
			// 展示详细信息
			TextView txt_address = (TextView) daohang_item
					.findViewById(R.id.txt_address);
			txt_address.setText(address);
			TextView txt_name = (TextView) daohang_item
					.findViewById(R.id.txt_name);
			txt_name.setText(name);
			ImageButton btn_daohang = (ImageButton) daohang_item
					.findViewById(R.id.btn_daohang);
			btn_daohang.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 点击导航
					startNavi();
				}
			});
			InfoWindow mInfoWindow = new InfoWindow(daohang_item, route.getTerminal()
					.getLocation(), -47);
			mBaidumap.showInfoWindow(mInfoWindow);
			// 定义中心点
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(route
					.getTerminal().getLocation());
			mBaidumap.animateMapStatus(u);
		}
	}

	// 定制RouteOverlay的起终点图标
	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {

		/**
		 * Each of the three overlay subclasses only swaps the start and end marker icons for the
		 * app's drawables.
		 */
		public MyDrivingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			return BitmapDescriptorFactory
					.fromResource(R.drawable.startingpoint);
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			return BitmapDescriptorFactory
					.fromResource(R.drawable.end);
		}
	}

	/**
	 * Used both for the first transit line and for each page picked in GuidePageChangeListener.
	 */
	private class MyTransitRouteOverlay extends TransitRouteOverlay {

		public MyTransitRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			return BitmapDescriptorFactory
					.fromResource(R.drawable.startingpoint);
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			return BitmapDescriptorFactory
					.fromResource(R.drawable.end);
		}
	}

	private class MyWalkingRouteOverlay extends WalkingRouteOverlay {

		public MyWalkingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			return BitmapDescriptorFactory
					.fromResource(R.drawable.startingpoint);
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			return BitmapDescriptorFactory
					.fromResource(R.drawable.end);
		}
	}

	@Override
	protected void onPause() {
		// The MapView must get the activity's pause and resume calls so it can stop and restart
		// its rendering.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 释放地图资源
		mSearch.destroy();
		// Unregisters the GPS listener in case no fix arrived before the activity closed; if a fix
		// did arrive, the listener had already removed itself.
		if (gpsListener != null) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsListener);
		}
		// Destroys the map view last, after the search and location listeners are released.
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Every tap, including back, resets route and clears all overlays, including the
		// destination marker and info window, before the tab-specific steps.
		route = null;
		mBaidumap.clear();
		if (v.getId() == R.id.drive) {
			viewPager.setVisibility(View.GONE);
			// 背景控制
			imgCar.setBackgroundResource(R.drawable.carset);
			imgBus.setBackgroundResource(R.drawable.bus);
			imgWalk.setBackgroundResource(R.drawable.walk);
			// 文字控制
			txtCar.setTextColor(getResources().getColor(R.color.app_blue));
			txtBus.setTextColor(getResources().getColor(R.color.app_gray));
			txtWalk.setTextColor(getResources().getColor(R.color.app_gray));

			// 底下的模块消失
			slidingDrawer.setVisibility(View.GONE);

			// The driving tab rebuilds the destination marker and info window because clear()
			// removed them; the transit and walking tabs rely on their route overlays to show the
			// end point.
			LatLng pt1 = new LatLng(Double.parseDouble(lat),Double.parseDouble(lng));
			BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.end);
			MarkerOptions option = new MarkerOptions().position(pt1).icon(bd);
			mBaidumap.addOverlay(option);

			// 定义中心点
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(pt1);
			mBaidumap.animateMapStatus(u);
			View daohang_item = getLayoutInflater().inflate(R.layout.daohang_item, null);
			// 展示详细信息
			ImageButton btn_daohang = (ImageButton) daohang_item
					.findViewById(R.id.btn_daohang);
			btn_daohang.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 点击导航
					startNavi();		
				}
			});
			TextView txt_address = (TextView) daohang_item.findViewById(R.id.txt_address);
			txt_address.setText(address);
			TextView txt_name = (TextView) daohang_item.findViewById(R.id.txt_name);
			txt_name.setText(name);
			InfoWindow mInfoWindow = new InfoWindow(daohang_item, pt1, -47);
			mBaidumap.showInfoWindow(mInfoWindow);
			
			LatLng start = new LatLng(startLat, startLng);
			LatLng end = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
			// The result arrives in onGetDrivingRouteResult through mSearch. If no start point has
			// been found yet, the search starts from 0,0.
			mSearch.drivingSearch((new DrivingRoutePlanOption())
					.from(PlanNode.withLocation(start))
					.to(PlanNode.withLocation(end)));

		} else if (v.getId() == R.id.transit) {
			// The page strip shows only on the transit tab; its pages are filled by showGuide when
			// the transit result arrives.
			viewPager.setVisibility(View.VISIBLE);
			// 背景控制
			imgCar.setBackgroundResource(R.drawable.car);
			imgBus.setBackgroundResource(R.drawable.busset);
			imgWalk.setBackgroundResource(R.drawable.walk);
			// 文字控制
			txtCar.setTextColor(getResources().getColor(R.color.app_gray));
			txtBus.setTextColor(getResources().getColor(R.color.app_blue));
			txtWalk.setTextColor(getResources().getColor(R.color.app_gray));
			slidingDrawer.setVisibility(View.GONE);

			LatLng start = new LatLng(startLat, startLng);
			LatLng end = new LatLng(Double.parseDouble(lat),Double.parseDouble(lng));
			mSearch.transitSearch((new TransitRoutePlanOption())
					.from(PlanNode.withLocation(start)).city(city)
					.to(PlanNode.withLocation(end)));
		} else if (v.getId() == R.id.walk) {
			viewPager.setVisibility(View.GONE);
			// The step drawer shows only on the walking tab; the other tabs hide it.
			slidingDrawer.setVisibility(View.VISIBLE);
			// 背景控制
			imgCar.setBackgroundResource(R.drawable.car);
			imgBus.setBackgroundResource(R.drawable.bus);
			imgWalk.setBackgroundResource(R.drawable.walkset);
			// 文字控制
			txtCar.setTextColor(getResources().getColor(R.color.app_gray));
			txtBus.setTextColor(getResources().getColor(R.color.app_gray));
			txtWalk.setTextColor(getResources().getColor(R.color.app_blue));

			LatLng start = new LatLng(startLat, startLng);
			LatLng end = new LatLng(Double.parseDouble(lat),Double.parseDouble(lng));
			mSearch.walkingSearch((new WalkingRoutePlanOption())
					.from(PlanNode.withLocation(start))
					.to(PlanNode.withLocation(end)));

		}else if(v.getId() == R.id.img_back){
			// Closes the screen; map resources are released in onDestroy.
			finish();
		}

	}

	// 步行的
	class WalkListAdapter extends BaseAdapter {
		/**
		 * Uses the activity's inflater; the context parameter of the constructor is not stored.
		 */
		LayoutInflater inflater = getLayoutInflater();
		List<WalkingRouteLine.WalkingStep> walkStepList;

		public WalkListAdapter(Context context,
				List<WalkingRouteLine.WalkingStep> walkStepList) {
			this.walkStepList = walkStepList;
		}

		@Override
		public int getCount() {
			return walkStepList.size();
		}

		@Override
		public Object getItem(int position) {
			return walkStepList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for each call, so convertView is never reused.
			View view = inflater.inflate(R.layout.map_list_item, null);
			// 描述
			TextView txt_desc = (TextView) view.findViewById(R.id.txt_desc);
			TextView txt_distance = (TextView) view
					.findViewById(R.id.txt_distance);
			// 图片
			ImageView img_desc = (ImageView) view.findViewById(R.id.img_desc);
			ImageView img_distance = (ImageView) view
					.findViewById(R.id.img_distance);

			txt_desc.setText(walkStepList.get(position).getInstructions());
			// Step distance is in meters, e.g. 120 shows "120米".
			txt_distance.setText(walkStepList.get(position).getDistance() + "米");
			// First and last steps get the same line icon; only the last row clears its distance
			// image. With a single step only the first-step branch runs.
			if (position == 0) {
				img_desc.setImageResource(R.drawable.lineicon_2);
			} else if (position == walkStepList.size() - 1) {
				img_distance.setImageBitmap(null);
				img_desc.setImageResource(R.drawable.lineicon_2);
			}
			return view;
		}

	}
	

	// 公交的
	private void showGuide(List<TransitRouteLine> lineList){
		// Builds one page per transit line: the vehicle titles joined as the title, the entrance
		// titles as the content, and duration and distance as the time text. Then it installs a
		// new adapter and page listener for this result.
		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		for(int index = 0; index < lineList.size(); index++)
		{
			View view = inflater.inflate(R.layout.mapway_item, null);
			TextView title = (TextView)view.findViewById(R.id.title);
			TextView content = (TextView)view.findViewById(R.id.content);
			TextView time = (TextView)view.findViewById(R.id.time);
			List<TransitRouteLine.TransitStep> transitStepList = lineList.get(index).getAllStep();
			Log.d("baidu_step", "交通换乘说明：＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝＝");
			StringBuffer entranceTitleSb = new StringBuffer();
			StringBuffer vehicleTitleSb = new StringBuffer();
			for(int i = 0; i < transitStepList.size(); i++)
			{
				TransitRouteLine.TransitStep transitStep = transitStepList.get(i);
				// Steps with no entrance title or no vehicle info are skipped, so a walking-only
				// step adds nothing to either string.
				if(transitStep.getEntrance().getTitle() != null)
				{
					entranceTitleSb.append(transitStep.getEntrance().getTitle());
					entranceTitleSb.append("-");
				}
				if(transitStep.getVehicleInfo() != null){
					vehicleTitleSb.append(transitStep.getVehicleInfo().getTitle());
					vehicleTitleSb.append("-");
				}

			}
			pageViews.add(view);
			// Drops the trailing dash only when the text is longer than two characters, e.g.
			// "1路-2路-" becomes "1路-2路". A text of two characters or fewer, such as "A-", becomes
			// empty.
			title.setText(vehicleTitleSb.toString().length() > 2 ? vehicleTitleSb.toString().substring(0, vehicleTitleSb.toString().length() - 1) : "");
			content.setText(entranceTitleSb.toString().length() > 2 ? entranceTitleSb.toString().substring(0, entranceTitleSb.toString().length() - 1) : "");
			// Duration goes through formatDuration and the line's distance through distance, so
			// 3725 seconds and 2340 meters give "1小时2分钟 | 步行2.3公里".
			time.setText(formatDuration(lineList.get(index).getDuration()) + " | 步行"+ (distance(lineList.get(index).getDistance())) + "公里");
			
		}

		viewPager.setAdapter(new GuidePageAdapter());
		// The listener keeps this result's line list, so page positions match the pageViews built
		// above.
		viewPager.setOnPageChangeListener(new GuidePageChangeListener(lineList));
	}

	/**
	 * Converts meters to kilometers with one decimal using the default locale; the pattern has no
	 * leading zero, so 500 meters gives ".5".
	 */
	private String distance(double distance){
		DecimalFormat df = new DecimalFormat("#.0");
		return df.format(distance / 1000.0);
	}

	/**
	 * Splits seconds into hours and minutes, but only when the duration is over 3600. For example
	 * 3725 gives hour 1, remainder 125, minute 2, so "1小时2分钟". Exactly 3600 gives "60分钟", 3630
	 * gives "1小时0分钟" because a remainder of 60 or less sets minutes to 0, and anything under 60
	 * seconds gives an empty string.
	 */
	private String formatDuration(int duration){
		String time = "";
		int re = duration % 3600;
		int hour = 0;
		int minute = 0;

		if(duration > 3600){
			hour = duration / 3600;
			if(re != 0){
				if(re > 60){
					minute = re / 60;
				}

				else{
					minute = 0;
				}
			}

		}else{
			minute = duration / 60;

		}

		// With hours present the minutes are always appended, even when they are 0.
		if(hour > 0){
			time = hour + "小时" + minute + "分钟";
		}else{
			if(minute > 0){
				time = minute + "分钟";
			}else{
				time = "";
			}
		}

		return time;
	}

	/**
	 * 向ViewPager填充数据
	 */

	class GuidePageAdapter extends PagerAdapter {

		// 返回要滑动的VIew的个数
		@Override
		public int getCount() {
			// pageViews must be set by showGuide before this adapter is attached; showGuide fills
			// it before calling setAdapter.
			return pageViews.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * Pages are removed and added by position from pageViews, so the list must not change
		 * while this adapter is attached.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {

		}

		/**
		 * Returns the view itself as the page key, which is why isViewFromObject compares by
		 * identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}

	/**
	 * 定义ViewPager页面切换监听器
	 */

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * The same list passed to showGuide, so position n here is the line that built page n.
		 */
		List<TransitRouteLine> lineList;
		public GuidePageChangeListener(List<TransitRouteLine> mLineList){
			this.lineList = mLineList;
		}

		@Override
		public void onPageSelected(int position) {
			// Clears the map and draws only the selected line, so the destination marker and info
			// window are not shown on transit pages.
			route = null;
			mBaidumap.clear();
			TransitRouteOverlay overlay = new MyTransitRouteOverlay(
					mBaidumap);
			mBaidumap.setOnMarkerClickListener(overlay);
			overlay.setData(lineList.get(position));
			overlay.addToMap();
			overlay.zoomToSpan();

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after any activity result, including a return from location settings with GPS still
		// off. GPSLocation then shows its toast and tries to register with the GPS provider again.
		GPSLocation();
	}

	
	
}
