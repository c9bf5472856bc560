// Stand-in for Baidu Map SDK's com.baidu.mapapi.search.geocode.GeoCodeResult (not served by any registry).
// The callers never search forward, so it is only the listener's parameter type.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
