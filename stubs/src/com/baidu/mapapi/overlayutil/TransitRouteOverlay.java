// Stand-in for the transit route overlay shipped with Baidu Map SDK's samples
// (com.baidu.mapapi.overlayutil.TransitRouteOverlay; not served by any registry): keeps its route line
// and puts its start and terminal markers on the map.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.TransitRouteLine;

public class TransitRouteOverlay extends RouteOverlay<TransitRouteLine> {

    public TransitRouteOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }
}
