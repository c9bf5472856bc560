// Stand-in for the walking route overlay shipped with Baidu Map SDK's samples
// (com.baidu.mapapi.overlayutil.WalkingRouteOverlay; not served by any registry): keeps its route line
// and puts its start and terminal markers on the map.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.search.route.WalkingRouteLine;

import java.util.ArrayList;
import java.util.List;

public class WalkingRouteOverlay extends OverlayManager {

    private WalkingRouteLine mRouteLine;

    public WalkingRouteOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }

    public void setData(WalkingRouteLine line) {
        mRouteLine = line;
    }

    public WalkingRouteLine getData() {
        return mRouteLine;
    }

    @Override
    public List<MarkerOptions> getOverlayOptions() {
        List<MarkerOptions> options = new ArrayList<MarkerOptions>();
        if (mRouteLine == null) {
            return options;
        }
        options.add(new MarkerOptions().position(mRouteLine.getStarting().getLocation()).icon(getStartMarker()));
        options.add(new MarkerOptions().position(mRouteLine.getTerminal().getLocation()).icon(getTerminalMarker()));
        return options;
    }

    /** The start marker's image; null leaves the marker without one. */
    public BitmapDescriptor getStartMarker() {
        return null;
    }

    /** The terminal marker's image; null leaves the marker without one. */
    public BitmapDescriptor getTerminalMarker() {
        return null;
    }
}
