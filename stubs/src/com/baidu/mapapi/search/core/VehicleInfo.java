// Stand-in for Baidu Map SDK's com.baidu.mapapi.search.core.VehicleInfo (not served by any registry).
package com.baidu.mapapi.search.core;

public class VehicleInfo {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
