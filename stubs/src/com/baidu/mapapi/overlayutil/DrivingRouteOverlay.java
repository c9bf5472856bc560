// Stand-in for the driving route overlay shipped with Baidu Map SDK's samples
// (com.baidu.mapapi.overlayutil.DrivingRouteOverlay; not served by any registry): keeps its route line
// and puts its start and terminal markers on the map.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay extends RouteOverlay<DrivingRouteLine> {

    public DrivingRouteOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }
}
