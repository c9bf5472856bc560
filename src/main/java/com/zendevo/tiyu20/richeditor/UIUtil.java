package com.zendevo.tiyu20.richeditor;

import android.content.Context;
import android.util.DisplayMetrics;

public class UIUtil {

    /** Screen width in dp, the unit BaseDialog.Builder.setWidthdp takes. */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.widthPixels / dm.density);
    }
}
