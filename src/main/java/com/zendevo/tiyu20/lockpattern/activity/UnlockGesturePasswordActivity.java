/*
 * Checks each finished pattern against the stored digest through the app's LockPatternUtils,
 * finishing on a match and showing an error tip otherwise. The screen stays until a match or until
 * the task is sent to the background.
 */
package com.zendevo.tiyu20.lockpattern.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.zendevo.tiyu20.BaseActivity;
import com.zendevo.tiyu20.R;
import com.zendevo.tiyu20.ZendevoApp;
import com.zendevo.tiyu20.lockpattern.LockPatternView;

import java.util.List;

/**
 * 手势密码解锁：画对才关闭，返回键不能跳过
 */
public class UnlockGesturePasswordActivity extends BaseActivity {

    private TextView mTip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_unlock);
        mTip = (TextView) findViewById(R.id.gesture_tip);
        LockPatternView patternView = (LockPatternView) findViewById(R.id.gesture_pattern_view);
        patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternDetected(List<Integer> pattern) {
                if (ZendevoApp.getInstance().getLockPatternUtils().checkPattern(pattern)) {
                    finish();
                } else {
                    mTip.setText(R.string.gesture_wrong);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 不关闭解锁界面，只把应用退到后台
        moveTaskToBack(true);
    }
}
