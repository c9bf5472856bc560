// Stand-in for Baidu Map SDK's com.baidu.mapapi.search.core.RouteStep (not served by any registry).
package com.baidu.mapapi.search.core;

public class RouteStep {

    private int distance;
    private int duration;

    /** Metres. */
    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    /** Seconds. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
