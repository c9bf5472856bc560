/*
 * Collects two patterns from the view's listener: the first long enough one is remembered, and the
 * next long enough one must equal it before it is saved through the app's LockPatternUtils and the
 * screen closes. A too-short attempt only updates the tip and leaves a remembered first pattern in
 * place.
 */
package com.zendevo.tiyu20.lockpattern.activity;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.zendevo.tiyu20.BaseActivity;
import com.zendevo.tiyu20.R;
import com.zendevo.tiyu20.ZendevoApp;
import com.zendevo.tiyu20.lockpattern.LockPatternView;

import java.util.List;

/**
 * 设置手势密码：至少连接4个点，再画一遍确认，一致时保存并关闭
 */
public class CreateGesturePasswordActivity extends BaseActivity {

    private static final int MIN_POINTS = 4;

    private TextView mTip;
    /**
     * First accepted pattern; null until one of at least MIN_POINTS cells arrives and never
     * cleared, so after a mismatch the user draws to match it again.
     */
    private List<Integer> mFirstPattern;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_create);
        mTip = (TextView) findViewById(R.id.gesture_tip);
        LockPatternView patternView = (LockPatternView) findViewById(R.id.gesture_pattern_view);
        patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternDetected(List<Integer> pattern) {
                if (pattern.size() < MIN_POINTS) {
                    mTip.setText(R.string.gesture_too_short);
                } else if (mFirstPattern == null) {
                    mFirstPattern = pattern;
                    mTip.setText(R.string.gesture_draw_again);
                } else if (mFirstPattern.equals(pattern)) {
                    ZendevoApp.getInstance().getLockPatternUtils().saveLockPattern(pattern);
                    Toast.makeText(CreateGesturePasswordActivity.this, R.string.gesture_saved, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    mTip.setText(R.string.gesture_not_same);
                }
            }
        });
    }
}
