// Part of the stand-ins for the route overlays shipped with Baidu Map SDK's samples (not served by any
// registry): what the driving, transit and walking overlays share. Keeps the route line and puts its
// start and terminal markers on the map.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.search.core.RouteLine;

import java.util.ArrayList;
import java.util.List;

public abstract class RouteOverlay<L extends RouteLine<?>> extends OverlayManager {

    private L mRouteLine;

    protected RouteOverlay(BaiduMap baiduMap) {
        super(baiduMap);
    }

    public void setData(L line) {
        mRouteLine = line;
    }

    public L getData() {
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
