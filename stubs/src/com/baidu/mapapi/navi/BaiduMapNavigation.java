// Stand-in for Baidu Map SDK's com.baidu.mapapi.navi.BaiduMapNavigation (not served by any registry).
// openBaiduMapNavi hands the trip to Baidu's map app (package com.baidu.BaiduMap) through its
// baidumap://map/direction URI, or throws BaiduMapAppNotSupportNaviException when the app is not installed.
package com.baidu.mapapi.navi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.baidu.mapapi.model.LatLng;

public class BaiduMapNavigation {

    private static final String MAP_APP = "com.baidu.BaiduMap";

    public static boolean openBaiduMapNavi(NaviParaOption para, Context context)
            throws BaiduMapAppNotSupportNaviException {
        try {
            context.getPackageManager().getPackageInfo(MAP_APP, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new BaiduMapAppNotSupportNaviException("Baidu map app is not installed");
        }
        if (para == null || para.endPoint == null) {
            return false;
        }
        Uri.Builder uri = Uri.parse("baidumap://map/direction").buildUpon();
        if (para.startPoint != null) {
            uri.appendQueryParameter("origin", place(para.startName, para.startPoint));
        }
        uri.appendQueryParameter("destination", place(para.endName, para.endPoint));
        uri.appendQueryParameter("mode", "driving");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        intent.setPackage(MAP_APP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    private static String place(String name, LatLng point) {
        String latlng = "latlng:" + point.latitude + "," + point.longitude;
        return name == null ? latlng : "name:" + name + "|" + latlng;
    }
}
