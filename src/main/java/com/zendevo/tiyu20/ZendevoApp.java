/*
 * Runs once per process before any activity starts. It initialises the xUtils and verification
 * libraries and creates the location service and lock-pattern helper. It keeps itself in a static
 * field so getInstance can reach these from anywhere.
 */
package com.zendevo.tiyu20;

import android.app.Application;

import com.baidu.location.service.LocationService;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import com.zendevo.tiyu20.lockpattern.LockPatternUtils;

import org.xutils.x;

/**
 * 应用入口：初始化三方库、定位服务和手势密码
 */
public class ZendevoApp extends Application {
    private static ZendevoApp instance;
    public LocationService locationService;
    private LockPatternUtils mLockPatternUtils;

    public static ZendevoApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
        JVerificationInterface.init(this);
        locationService = new LocationService(getApplicationContext());
        mLockPatternUtils = new LockPatternUtils(this);
    }

    public LockPatternUtils getLockPatternUtils() {
        return mLockPatternUtils;
    }
}
