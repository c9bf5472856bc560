// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.BitmapDescriptor (not served by any registry):
// the marker image, kept as the drawable resource it came from.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
