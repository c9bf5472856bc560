/*
 * Builds an mqqwpa chat URL from the qqNum extra and opens it if some app resolves it, otherwise
 * shows a toast. Checking resolveActivity first avoids ActivityNotFoundException when no app
 * handles the scheme. It finishes at once in either case.
 */
package com.zendevo.tiyu20;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * 打开与 qqNum 的 QQ 会话，没有应用处理时提示
 */
public class WPAActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + getIntent().getStringExtra("qqNum");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.bridge_no_qq, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
