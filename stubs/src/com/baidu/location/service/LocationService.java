// Stand-in for the LocationService wrapper around Baidu Location SDK's LocationClient
// (com.baidu.location.service.LocationService; not served by any registry).
// start() reports, on the main looper, Android's LocationManager last known fix (GPS, else network)
// as a BDLocation of type TypeGpsLocation / TypeNetWorkLocation, or of type TypeServerError when
// there is no fix, to every registered listener. Coordinates are passed on as the device gives them.
package com.baidu.location.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationService {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption defaultOption;
    private LocationClientOption option;
    private boolean started;

    public LocationService(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public boolean registerListener(BDLocationListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return false;
        }
        listeners.add(listener);
        return true;
    }

    public void unregisterListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public LocationClientOption getDefaultLocationClientOption() {
        if (defaultOption == null) {
            defaultOption = new LocationClientOption();
        }
        return defaultOption;
    }

    public boolean setLocationOption(LocationClientOption option) {
        if (option == null) {
            return false;
        }
        // The option is stored but never read, so it changes no fix. In the SDK, the option sets
        // the coordinate type, the scan span and the extra data that come back.
        this.option = option;
        return true;
    }

    /**
     * Each call posts one report and no more, whatever the option says. LocationClient, by
     * contrast, keeps reporting at the option's scan span when one is set.
     */
    public void start() {
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                BDLocation location = locate();
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = null;
        int type = BDLocation.TypeServerError;
        try {
            fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            type = BDLocation.TypeGpsLocation;
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                type = BDLocation.TypeNetWorkLocation;
            }
        } catch (SecurityException e) {
            fix = null;
        }
        if (fix == null) {
            result.setLocType(BDLocation.TypeServerError);
            result.setTime(format(System.currentTimeMillis()));
            return result;
        }
        result.setLocType(type);
        result.setLatitude(fix.getLatitude());
        result.setLongitude(fix.getLongitude());
        result.setRadius(fix.getAccuracy());
        result.setTime(format(fix.getTime()));
        result.setSpeed(fix.getSpeed() * 3.6f);
        result.setDirection(fix.getBearing());
        if (fix.hasAltitude()) {
            result.setAltitude(fix.getAltitude());
        }
        if (fix.getExtras() != null) {
            result.setSatelliteNumber(fix.getExtras().getInt("satellites", 0));
        }
        return result;
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(millis));
    }
}
