/*
 * Activity base class that sets the screen brightness whenever an instance is created. It either
 * reapplies the system brightness or sets this window's own brightness from the app's stored
 * progress value.
 */
package com.zendevo.tiyu20;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.zendevo.tiyu20.util.UiUtils;

/**
 * 亮度设置基类
 */
public class BaseActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, and only on Android 8.0+ for translucent or floating
        // windows, where that platform rejects a fixed orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && UiUtils.isTranslucentOrFloating(BaseActivity.this)) {
            UiUtils.fixOrientation(BaseActivity.this);
        }
        super.onCreate(savedInstanceState);
        // 设置亮度
        if (Constants.Ticai.PROGRESS_FLAG == -1) {
            // When PROGRESS_FLAG is -1, the current system brightness is read and passed back to
            // SystemBrightManager unchanged.
            SystemBrightManager.setBrightness(this,SystemBrightManager.getBrightness(this));
        } else {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // The cast to float comes before the division, so the 0–255 progress maps onto the
            // window's 0.0–1.0 range rather than truncating to 0. For example, 128 gives about
            // 0.50 and 255 gives 1.0.
            attributes.screenBrightness = (float)Constants.Ticai.PROGRESS/255;
            getWindow().setAttributes(attributes);
        }

    }
}
