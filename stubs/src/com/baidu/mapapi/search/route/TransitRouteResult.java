// Stand-in for Baidu Map SDK's com.baidu.mapapi.search.route.TransitRouteResult (not served by any registry).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class TransitRouteResult extends SearchResult {

    private List<TransitRouteLine> routeLines;

    /** Null when error is not NO_ERROR. */
    public List<TransitRouteLine> getRouteLines() {
        return routeLines;
    }

    void setRouteLines(List<TransitRouteLine> routeLines) {
        this.routeLines = routeLines;
    }
}
