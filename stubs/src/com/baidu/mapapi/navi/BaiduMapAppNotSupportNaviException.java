// Stand-in for Baidu Map SDK's com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException (not served by any registry).
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends Exception {

    public BaiduMapAppNotSupportNaviException(String message) {
        super(message);
    }
}
