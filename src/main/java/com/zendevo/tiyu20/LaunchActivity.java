/*
 * Forwards to App and finishes itself. With no live App, it passes the url extra for App to load.
 * Otherwise it routes the running page to the part after '#' (a url without '#' changes nothing)
 * and brings App to the front.
 */
package com.zendevo.tiyu20;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动页：打开主界面，推送通知带来的url交给主界面打开
 */
public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        Intent intent = new Intent(this, App.class);
        if (App.instance == null || App.instance.isDestroyed()) {
            intent.putExtra("url", url);
        } else {
            if (url != null && url.contains("#")) {
                App.instance.loadURL(url.substring(url.indexOf('#') + 1));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivity(intent);
        finish();
    }
}
