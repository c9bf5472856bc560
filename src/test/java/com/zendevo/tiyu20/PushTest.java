package com.zendevo.tiyu20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendevo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Push messages from the stub server's push endpoint to notifications; boot alarm; local broadcast. */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushTest {
    private static final long HOUR = 60 * 60 * 1000L;
    private App app;
    private Application application;
    private final List<ServiceController<WsService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = TestSupport.startApp();
        application = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("AppPref", Context.MODE_PRIVATE).edit().putString("wsurl", StubServer.WS_URL).commit();
    }

    @After
    public void tearDown() {
        for (ServiceController<WsService> s : services) {
            s.destroy();
        }
    }

    private void createService() {
        services.add(Robolectric.buildService(WsService.class).create());
    }

    /** Whether the push server got this text on the socket. */
    private static boolean got(String text) {
        synchronized (StubServer.received()) {
            for (StubServer.Req r : StubServer.received()) {
                if ("WS".equals(r.verb) && text.equals(r.body)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean acked(String user, String... msgIds) {
        for (String id : msgIds) {
            if (!got("feedmsg:" + user + ":" + id + ":android")) {
                return false;
            }
        }
        return true;
    }

    /** "title route" of every notification shown, sorted; each tap opens LaunchActivity. */
    private List<String> shown() {
        List<String> list = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
            list.add(n.extras.getString(Notification.EXTRA_TITLE) + " " + tap.getStringExtra("url"));
        }
        Collections.sort(list);
        return list;
    }

    @Test
    public void savedUserSubscribesAndEachKindBecomesNotificationWithRouteAndAck() {
        createService(); // App started it before anyone was saved
        shadowOf(application).clearStartedServices();
        TestSupport.bridge(app).setUserID("u1");
        assertEquals(WsService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        services.remove(0).destroy(); // stopped: onDestroy starts it again, now as u1
        assertEquals(WsService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        createService();
        assertTrue(TestSupport.waitFor(() -> got("cachesub:u1:android")));

        String[] ids = {
                StubServer.push("u1", "{\"data_type\":\"lottery_prize\",\"msg\":\"m\",\"lottery_id\":\"11\"}"),
                StubServer.push("u1", "{\"data_type\":\"alo_plan\",\"msg\":\"m\",\"plan_id\":\"12\"}"),
                StubServer.push("u1", "{\"data_type\":\"notice\",\"msg\":\"m\"}"),
                StubServer.push("u1", "{\"data_type\":\"month_bill\",\"msg\":\"{\\\"title\\\":\\\"May bill\\\",\\\"msg\\\":\\\"m\\\",\\\"cycle\\\":\\\"202605\\\"}\"}"),
                StubServer.push("u1", "{\"data_type\":\"letter\",\"msg\":\"m\",\"title\":\"Hi\",\"url_id\":\"7\"}"),
                StubServer.push("u1", "{\"data_type\":\"lottery_shop\",\"msg\":\"m\",\"status\":\"1020\",\"lottery_id\":\"13\"}")};
        assertTrue(TestSupport.waitFor(() -> acked("u1", ids)));
        assertEquals(Arrays.asList("Hi #gamewebview/7", "May bill #monthbill/202605", "您有一条新消息 ",
                "您的方案中奖了！ #pushproject/11", "您的方案被接单了! #pushproject/13", "追号通知提醒 #zhuihaoproject/12"), shown());
    }

    @Test
    public void plainNoticeWithoutMsgIdIsShown() {
        TestSupport.bridge(app).setUserID("u5");
        createService();
        assertTrue(TestSupport.waitFor(() -> got("cachesub:u5:android")));
        Map<String, Object> subscribers = ReflectionHelpers.getStaticField(StubServer.class, "SUBSCRIBERS");
        ReflectionHelpers.callInstanceMethod(subscribers.get("u5"), "send", // the server's plain notice
                ReflectionHelpers.ClassParameter.from(String.class, "{\"msg\":\"hi\"}"));
        assertTrue(TestSupport.waitFor(() -> shown().equals(Arrays.asList("您有一条新消息 "))));
    }

    @Test
    public void messagesOlderThanEightHoursShowNothingExceptPrizes() {
        TestSupport.bridge(app).setUserID("u2");
        long now = System.currentTimeMillis();
        String[] ids = {
                StubServer.push("u2", "{\"data_type\":\"alo_plan\",\"msg\":\"m\",\"plan_id\":\"old\"}", now - 9 * HOUR),
                StubServer.push("u2", "{\"data_type\":\"alo_plan\",\"msg\":\"m\",\"plan_id\":\"new\"}", now - 7 * HOUR),
                StubServer.push("u2", "{\"data_type\":\"letter\",\"msg\":\"m\",\"title\":\"Old\",\"url_id\":\"1\"}", now - 9 * HOUR),
                StubServer.push("u2", "{\"data_type\":\"lottery_prize\",\"msg\":\"m\",\"lottery_id\":\"9\"}", now - 9 * HOUR)};
        createService();
        assertTrue(TestSupport.waitFor(() -> acked("u2", ids)));
        assertEquals(Arrays.asList("您的方案中奖了！ #pushproject/9", "追号通知提醒 #zhuihaoproject/new"), shown());
    }

    @Test
    public void repeatedMsgIdIsDroppedAndForgotten() {
        TestSupport.bridge(app).setUserID("u3");
        String repeated = StubServer.push("u3", "{\"data_type\":\"letter\",\"msg\":\"m\",\"title\":\"Again\",\"url_id\":\"1\"}");
        String fresh = StubServer.push("u3", "{\"data_type\":\"letter\",\"msg\":\"m\",\"title\":\"New\",\"url_id\":\"2\"}");
        SQLiteDatabase db = new SqlOpenHelp(app, "zendevo", 2).getWritableDatabase();
        db.execSQL("insert into zendevo_user_msgids(tokenId, time, msgId) values(?, ?, ?)", new Object[]{"", "", repeated});
        createService();
        assertTrue(TestSupport.waitFor(() -> acked("u3", repeated, fresh)));
        assertEquals(Arrays.asList("New #gamewebview/2"), shown());
        try (Cursor c = db.rawQuery("select * from zendevo_user_msgids where msgId=?", new String[]{repeated})) {
            assertFalse(c.moveToNext());
        }
        db.close();
    }

    @Test
    public void bootSchedulesAlarmWhichStartsServiceOnlyWhenNotRunning() {
        App.instance = null; // after a reboot no screen is open
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(60 * 1000L, alarm.interval);
        assertEquals("zendevo.alarm.action", shadowOf(alarm.operation).getSavedIntent().getAction());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, WsService.class);
        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        shadowOf(application).clearStartedServices();
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(application).getNextStartedService());

        shadowOf(am).setServices(new ArrayList<ActivityManager.RunningServiceInfo>());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // the repeat
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WsService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void localBroadcastBecomesNotification() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.zendevo.servicecallback.content")
                .putExtra("data_type", "lottery_shop").putExtra("status", "4000").putExtra("msg", "m")
                .putExtra("detail_id", "5").putExtra("station_id", "8"));
        shadowOf(Looper.getMainLooper()).idle();
        // earlier tests' App receivers stay registered in the process-wide LocalBroadcastManager: compare distinct
        assertEquals(Collections.singleton("添加预存成功 #pushbillorder/5/8"), new HashSet<>(shown()));
    }
}
