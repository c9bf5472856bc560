// Stand-in for Baidu Map SDK's com.baidu.mapapi.search.geocode.GeoCoder (not served by any registry).
// reverseGeoCode answers, on the main looper, with the province, city, district, street and address
// of the place nearest to the given point in the stand-ins' small table (search.core.PlaceTable),
// to the listener set at that time (callers may set it after the request). A point outside China,
// where the table has no place, finds nothing: RESULT_NOT_FOUND with no address, as the SDK answers.
// destroy releases the coder.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        if (option == null || option.location == null || option.location.latitude < 18 || option.location.latitude > 54
                || option.location.longitude < 73 || option.location.longitude > 135) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            String[] place = PlaceTable.nearest(option.location);
            ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
            detail.province = place[PlaceTable.PROVINCE];
            detail.city = place[PlaceTable.CITY];
            detail.district = place[PlaceTable.DISTRICT];
            detail.street = place[PlaceTable.STREET];
            result.setAddressDetail(detail);
            result.setAddress(detail.city + detail.district + detail.street);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    /** Releases the coder: no answer reaches a listener after this. */
    public void destroy() {
        listener = null;
    }
}
