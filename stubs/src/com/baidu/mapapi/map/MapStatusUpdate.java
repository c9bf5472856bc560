// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.MapStatusUpdate (not served by any registry):
// a new centre, and a new zoom level or NaN to keep the current one.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

    final LatLng target;
    final float zoom;

    MapStatusUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
