/*
 * Singleton ServiceConnection that logs when a bound service connects or disconnects. On connect
 * it turns the raw binder into the IWsService AIDL interface.
 */
package com.zendevo.tiyu20;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.zendevo.ticai.IWsService;

public class BackgroundServiceConnection implements ServiceConnection {

    private static final String TAG = "service-connection";

    /**
     * Created eagerly when the class loads. With the private constructor, getInstance is the only
     * way to reach it, so every caller gets this one object.
     */
    private static BackgroundServiceConnection serviceConnection = new BackgroundServiceConnection();
    private BackgroundServiceConnection(){};

    public static BackgroundServiceConnection getInstance() {
        return serviceConnection;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "Service Connected now");
        // Stub.asInterface gives the in-process implementation when the binder is local, and an
        // IPC proxy otherwise.
        IWsService wsService = IWsService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "Service Disconnected now");
    }
}
