package com.zendevo.tiyu20.lockpattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zendevo.tiyu20.App;
import com.zendevo.tiyu20.JsObject;
import com.zendevo.tiyu20.R;
import com.zendevo.tiyu20.lockpattern.activity.CreateGesturePasswordActivity;
import com.zendevo.tiyu20.lockpattern.activity.UnlockGesturePasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zendevo.tiyu20.AppTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(AppTestRunner.class)
public class GestureLockTest {

    private App app;
    private JsObject bridge;

    @Before
    public void startApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = Robolectric.buildActivity(App.class).setup().get();
        bridge = (JsObject) shadowOf(app.getWebView()).getJavascriptInterface("androidobj");
    }

    /** The screen the page's last call opened (built from the intent it sent), or null. */
    private Activity opened(Class<? extends Activity> expected) {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Draws with real touches: DOWN on the first cell, MOVE over the others, UP on the last. */
    private static String draw(Activity screen, int... cells) {
        LockPatternView view = (LockPatternView) screen.findViewById(R.id.gesture_pattern_view);
        assertTrue(view.getWidth() > 0);
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // a cell of -1 touches the gap between the first four points
            float x = c < 0 ? cell : (c % 3 + 0.5f) * cell;
            float y = c < 0 ? cell : (c / 3 + 0.5f) * cell;
            MotionEvent e = MotionEvent.obtain(t, t + 10 * i, action, x, y, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        return ((TextView) screen.findViewById(R.id.gesture_tip)).getText().toString();
    }

    private String text(int id) {
        return app.getString(id);
    }

    /** setLock from the page, the same pattern twice. */
    private void setPattern(int... cells) {
        bridge.setLock();
        Activity create = opened(CreateGesturePasswordActivity.class);
        draw(create, cells);
        draw(create, cells);
        assertTrue(create.isFinishing());
    }

    @Test
    public void setLockSavesPatternThenIsLoginUnlocksWithIt() {
        assertFalse(bridge.isLock());
        bridge.setLock();
        Activity create = opened(CreateGesturePasswordActivity.class);
        assertEquals(text(R.string.gesture_too_short), draw(create, 0, 1, 2));
        assertEquals(text(R.string.gesture_draw_again), draw(create, 0, 1, 2, 5));
        assertEquals(text(R.string.gesture_not_same), draw(create, 0, 3, 6, 7));
        assertFalse(create.isFinishing());
        assertFalse(bridge.isLock());
        draw(create, 0, 1, 2, 5);
        assertTrue(create.isFinishing());
        assertEquals(text(R.string.gesture_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(bridge.isLock());

        bridge.isLogin(1);
        Activity unlock = opened(UnlockGesturePasswordActivity.class);
        assertEquals(text(R.string.gesture_wrong), draw(unlock, 5, 2, 1, 0));
        assertFalse(unlock.isFinishing());
        draw(unlock, 0, 1, 2, 5);
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void isLoginOpensUnlockOnlyForFlagOneWithSavedPattern() {
        bridge.isLogin(1);
        assertNull(shadowOf(app).getNextStartedActivity());
        setPattern(4, 0, 1, 2);
        bridge.isLogin(0);
        assertNull(shadowOf(app).getNextStartedActivity());
        bridge.isLogin(1);
        Activity unlock = opened(UnlockGesturePasswordActivity.class);
        unlock.onBackPressed();
        assertFalse(unlock.isFinishing());
    }

    @Test
    public void createKeepsFirstPatternAndShortDrawsDoNotCount() {
        bridge.setLock();
        Activity create = opened(CreateGesturePasswordActivity.class);
        draw(create, 6, 7, 8, 5);
        // too short and wrong repeats neither replace the first pattern nor save
        assertEquals(text(R.string.gesture_too_short), draw(create, 6, 7, 8));
        assertEquals(text(R.string.gesture_not_same), draw(create, 5, 8, 7, 6));
        assertFalse(bridge.isLock());
        draw(create, 6, 7, 8, 5);
        assertTrue(create.isFinishing());
        // setting again replaces the old pattern
        setPattern(0, 4, 8, 7);
        bridge.isLogin(1);
        Activity unlock = opened(UnlockGesturePasswordActivity.class);
        draw(unlock, 6, 7, 8, 5);
        assertFalse(unlock.isFinishing());
        draw(unlock, 0, 4, 8, 7);
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void viewCountsSkippedMiddlePointsAndIgnoresGapsAndRepeats() {
        // saved as 0,1,2,4,6 -> drawn 0->2 (middle 1), 2->6 (middle 4), with a gap and repeats on the way
        setPattern(0, 1, 2, 4, 6);
        bridge.isLogin(1);
        Activity unlock = opened(UnlockGesturePasswordActivity.class);
        String before = text(R.string.gesture_draw_unlock);
        assertEquals(before, draw(unlock, -1));
        draw(unlock, 0, -1, 0, 2, 1, 6);
        assertTrue(unlock.isFinishing());
    }

    @Test
    public void onlyADigestOfThePatternIsStored() throws Exception {
        setPattern(0, 1, 2, 5);
        byte[] stored = Files.readAllBytes(new File(app.getFilesDir(), "gesture.key").toPath());
        assertEquals(32, stored.length);
        assertFalse(new String(stored, "ISO-8859-1").contains("\u0000\u0001\u0002\u0005"));
    }
}
