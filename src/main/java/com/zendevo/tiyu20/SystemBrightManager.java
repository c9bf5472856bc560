/*
 * Reads the system brightness and sets one activity's window brightness, leaving the system
 * setting unchanged.
 */
package com.zendevo.tiyu20;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 系统亮度
 */
public class SystemBrightManager {

    /** the system brightness, 0..255 */
    public static int getBrightness(Context context) {
        // 255 is the fallback when the setting cannot be read.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    /** sets the activity's window brightness to value (0..255) */
    public static void setBrightness(Activity activity, int value) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Scaled to the 0..1 range the window expects; for example 128 gives about 0.50.
        lp.screenBrightness = value / 255.0f;
        activity.getWindow().setAttributes(lp);
    }
}
