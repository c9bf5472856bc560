/*
 * Sets the "type" extra to "1" before WebViewActivity's onCreate runs, so the page opens without a
 * title bar.
 */
package com.zendevo.tiyu20;

import android.os.Bundle;

/**
 * 无标题栏的 WebViewActivity（type 为 "1" 时隐藏标题栏）
 */
public class NoTitleWebViewActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("type", "1");
        super.onCreate(savedInstanceState);
    }
}
