/*
 * Launches the installed app named by the packageName extra, or shows the tips extra as a toast
 * when that package has no launch intent. It finishes in both cases, so no screen of its own is
 * left behind.
 */
package com.zendevo.tiyu20;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 打开指定包名的应用，未安装时提示 tips
 */
public class StartAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getIntent().getStringExtra("packageName"));
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            Toast.makeText(this, getIntent().getStringExtra("tips"), Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
