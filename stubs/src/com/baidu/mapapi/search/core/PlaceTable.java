// Part of the stand-ins for Baidu Map SDK's search services (no SDK counterpart): the small table
// of places the reverse geocoder answers from (and transit stops are named after), with a lookup
// of the place nearest to a point by great-circle distance.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

public final class PlaceTable {

    public static final int PROVINCE = 0;
    public static final int CITY = 1;
    public static final int DISTRICT = 2;
    public static final int STREET = 3;

    private static final double[][] POINTS = {
            {39.9087, 116.3975}, {39.9834, 116.3164}, {39.9087, 116.4605},
            {31.2304, 121.4737}, {31.2397, 121.4998}, {31.1955, 121.4365},
            {23.1291, 113.2644}, {23.1200, 113.3220},
            {22.5431, 114.0579}, {22.5333, 113.9305},
            {30.2720, 120.1630}, {32.0418, 118.7842}, {30.6574, 104.0658},
            {30.5800, 114.2700}, {34.2610, 108.9423}, {29.5570, 106.5770},
            {39.1172, 117.2010},
    };

    private static final String[][] NAMES = {
            {"北京市", "北京市", "东城区", "东长安街"},
            {"北京市", "北京市", "海淀区", "中关村大街"},
            {"北京市", "北京市", "朝阳区", "建国门外大街"},
            {"上海市", "上海市", "黄浦区", "人民大道"},
            {"上海市", "上海市", "浦东新区", "陆家嘴环路"},
            {"上海市", "上海市", "徐汇区", "漕溪北路"},
            {"广东省", "广州市", "越秀区", "府前路"},
            {"广东省", "广州市", "天河区", "天河路"},
            {"广东省", "深圳市", "福田区", "福中三路"},
            {"广东省", "深圳市", "南山区", "深南大道"},
            {"浙江省", "杭州市", "拱墅区", "体育场路"},
            {"江苏省", "南京市", "秦淮区", "中山南路"},
            {"四川省", "成都市", "青羊区", "人民南路"},
            {"湖北省", "武汉市", "江汉区", "解放大道"},
            {"陕西省", "西安市", "碑林区", "东大街"},
            {"重庆市", "重庆市", "渝中区", "民族路"},
            {"天津市", "天津市", "和平区", "南京路"},
    };

    private PlaceTable() {
    }

    /** Province, city, district and street of the place nearest to the point. */
    public static String[] nearest(LatLng point) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < POINTS.length; i++) {
            double d = DistanceUtil.getDistance(point, new LatLng(POINTS[i][0], POINTS[i][1]));
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return NAMES[best];
    }
}
