// Stand-in for Baidu Map SDK's com.baidu.mapapi.map.BaiduMap (not served by any registry).
// No map is drawn: it keeps the markers, the info window (whose view it shows in its MapView),
// the marker click listener and the map status it is given. clear() removes the markers and the
// info window, as the SDK does; listener and status stay.
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mapView;
    private final List<Marker> overlays = new ArrayList<Marker>();
    private InfoWindow infoWindow;
    private OnMarkerClickListener markerClickListener;
    private MapStatus mapStatus = new MapStatus(null, 12f);

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Marker addOverlay(MarkerOptions options) {
        Marker marker = new Marker(options);
        overlays.add(marker);
        return marker;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        mapStatus = new MapStatus(update.target, Float.isNaN(update.zoom) ? mapStatus.zoom : update.zoom);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        if (window.getView() != null && window.getView().getParent() == null) {
            mapView.addView(window.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    public void hideInfoWindow() {
        if (infoWindow != null && infoWindow.getView() != null && infoWindow.getView().getParent() == mapView) {
            mapView.removeView(infoWindow.getView());
        }
        infoWindow = null;
    }

    public List<InfoWindow> getAllInfoWindows() {
        return infoWindow == null ? Collections.<InfoWindow>emptyList() : Collections.singletonList(infoWindow);
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return markerClickListener;
    }

    public void clear() {
        overlays.clear();
        hideInfoWindow();
    }
}
