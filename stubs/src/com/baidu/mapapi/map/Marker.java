// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.Marker (not served by any registry):
// a marker BaiduMap.addOverlay put on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker {

    private final LatLng position;

    Marker(MarkerOptions options) {
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }
}
