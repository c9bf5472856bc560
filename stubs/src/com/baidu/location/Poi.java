// Stand-in for Baidu Location SDK's com.baidu.location.Poi (not served by any registry).
package com.baidu.location;

public class Poi {

    private String name;

    public String getName() {
        return name;
    }
}
