// Stand-in for the walking route overlay shipped with Baidu Map SDK's samples
// (com.baidu.mapapi.overlayutil.WalkingRouteOverlay; not served by any registry): keeps its route line
// and puts its start and terminal markers on the map.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.WalkingRouteLine;

public class WalkingRouteOverlay extends RouteOverlay<WalkingRouteLine> {

    public WalkingRouteOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }
}
