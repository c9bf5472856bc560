/*
 * Keeps a WebSocket push connection open in the background and turns pushed JSON messages into
 * system notifications. onCreate reads a token from a local SQLite table and, when one is present,
 * hands a WsRunner to a single-thread executor; the runner opens a WebSocketClient and starts a
 * KeepAliveThread. Every 30 seconds that thread either sends a subscribe line or replaces the
 * client with a new one. The client's onMessage drops repeated and out-of-date pushes,
 * acknowledges each msgId, and sends accepted payloads through init, buildNormal and
 * buildPendingIntent to post a notification; init writes the shared title, msg and mContext fields
 * that buildNormal then reads, so they must run in that order. onDestroy shuts the runner down and
 * asks the system to start the service again.
 */
package com.zendevo.tiyu20;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.zendevo.ticai.IWsService;
import com.zendevo.tiyu20.entity.MsgId;
import com.zendevo.tiyu20.util.DeviceInfo;
import com.umeng.analytics.MobclickAgent;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理ws链接
 */
public class WsService extends Service {

    /**
     * Set by init from the context passed to sendMsg and read by buildNormal and
     * buildPendingIntent; it is null until the first notification is built.
     */
    private Context mContext;
    /**
     * Body text of the notification being built; init overwrites it for every message and
     * buildNormal reads it, so it only holds meaning between those two calls.
     */
    private String msg = "";
    /**
     * Notification title, shared the same way as msg; init leaves it unchanged for data types and
     * statuses it does not match, so such a notification reuses the last title set, or this
     * initial value.
     */
    private String title = "你有一条新消息！";
    /**
     * Passed to the Intent constructor in onMessage, but setAction replaces that action straight
     * afterwards.
     */
    private static final String DIVIDE_RESULT = "com.zendevo.DIVIDE";
    /**
     * Read for the wsurl address and the eventLimit switch; assigned in onCreate before any runner
     * exists, and the runner and client read it from other threads without a null check.
     */
    private SharedPreferences settings;
    /**
     * Static and volatile so onDestroy sees the runner created in onCreate; when no token is found
     * onCreate leaves it as it was, and onDestroy checks it for null before shutting down.
     */
    private static volatile WsRunner wsRunner;
    /**
     * Binder handed to every bound client; it adds no methods of its own here.
     */
    private final IWsService.Stub serviceBinder = new IWsService.Stub() {
    };
    /**
     * Runs WsRunner.run on its own thread; run only fires the connect and starts the keep-alive
     * thread, so it returns quickly.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    private static final String TAG = "zendevo-wsservice";

    @Override
    public IBinder onBind(Intent intent) {

        return serviceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "unbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "rebind");
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onCreate() {
        Log.w(TAG, "starting service");
        super.onCreate();

        // On Android O and later a notification channel named after the package is created at low
        // importance, and the service enters and leaves the foreground at once with an empty
        // notification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = getPackageName();
            String CHANNEL_ONE_NAME = "zendevo";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(this, CHANNEL_ONE_ID).build();
            startForeground(1, notification);
            stopForeground(true);
        }

        // Must be assigned before the runner is created, because WsRunner and WebSocketClient read
        // these preferences later.
        settings = getSharedPreferences("AppPref", MODE_PRIVATE);
        // 启动ws
        // 获取token
        String tokenid = "";
        // The table is created if missing so the query does not fail on an absent table; only the
        // row with id 1 is read.
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        try {
            SqlOpenHelp sqlOpenHelp = new SqlOpenHelp(this, "zendevo", 2);

            sqLiteDatabase = sqlOpenHelp.getReadableDatabase();
            sqLiteDatabase.execSQL("create table if not exists zendevo_user_token(id int, tokenId varchar(50))");
            // 查询数据
            cursor = sqLiteDatabase.query("zendevo_user_token", new String[]{"tokenId"}, "id=?", new String[]{"1"}, null, null, null);
            // With no row tokenid stays empty, and any database error also leaves it empty, so in
            // both cases no connection is opened.
            if (cursor.moveToNext()) {
                tokenid = cursor.getString(cursor.getColumnIndex("tokenId"));
            }


        } catch (Exception e) {
            Log.e(TAG, "db error : start service");
            tokenid = "";
        } finally {
            // Closing errors are logged and ignored so they cannot discard the token already read.
            try {
                if (null != cursor) {
                    cursor.close();
                }
                if (null != sqLiteDatabase) {
                    sqLiteDatabase.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "close error");
            }
        }
        Log.w(TAG, "tokenid= " + tokenid);
        // The token doubles as the userId sent to the server; an empty value or -1 skips the
        // connection entirely.
        if (!"".equals(tokenid) && !"-1".equals(tokenid)) {
            URI uri = null;
            try {
                // The address comes from the wsurl preference with a fixed fallback; a malformed
                // value leaves uri null and onCreate returns before starting anything.
                uri = new URI(settings.getString("wsurl", "ws://203.0.113.7:6061/broad"));
            } catch (URISyntaxException e) {
                Log.e(TAG, "uri is can not open");
            }
            Log.d(TAG, "连接推送地址：" + settings.getString("wsurl", "ws://203.0.113.7:6061/broad"));
            if (uri == null) return;
            // The runner re-reads wsurl itself in doStart, so this uri only decides whether a
            // connection is attempted.
            wsRunner = new WsRunner(uri, tokenid);
            exec.execute(wsRunner);
        } else {
            Log.w(TAG, "no Token, will not start wsClient");
        }
        Log.w(TAG, "create");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        // The executor is shut down only when a runner exists; shutdownNow interrupts the executor
        // thread, while doShutDown closes the socket and interrupts the keep-alive thread.
        if (wsRunner != null) {
            wsRunner.doShutDown();
            exec.shutdownNow();
        }
        // The service starts itself again as it is destroyed: on O and later through
        // startForegroundService followed by the same channel and brief foreground step as
        // onCreate, otherwise through startService.
        Intent intent = new Intent();
        intent.setClass(this, WsService.class); // 销毁时重新启动Service
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent);
            String CHANNEL_ONE_ID = getPackageName();
            String CHANNEL_ONE_NAME = "zendevo";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(this, CHANNEL_ONE_ID).build();
            startForeground(1, notification);
            stopForeground(true);
        } else {
            startService(intent);
        }
        Log.d(TAG, "destory");
    }

    /**
     * ws服务
     */
    class WsRunner extends Thread {
        /**
         * Replaced on every doStart; the keep-alive thread and doShutDown act on whichever
         * instance is current.
         */
        private WebSocketClient client = null;
        /**
         * Overwritten from preferences in doStart; a malformed value there keeps the previous uri.
         */
        private URI url;
        /**
         * The token read in onCreate; it goes into every subscribe and acknowledgement line and
         * into analytics events.
         */
        private final String userId;
        /**
         * Replaced on every doStart; doStop interrupts the instance current at that moment.
         */
        private KeepAliveThread keepAliveThread;

        private WsRunner(URI url, String userId) {
            this.url = url;
            this.userId = userId;
        }

        /**
         * Runs on the executor thread and returns as soon as connect has been fired and the
         * keep-alive thread started.
         */
        @Override
        public void run() {
            doStart();
        }

        /**
         * Builds a fresh client and keep-alive thread on every call, so a reconnect never reuses
         * the previous objects.
         */
        private void doStart() {
            try {
                // A malformed wsurl here is only logged, and the previous url is kept.
                url = new URI(settings.getString("wsurl", "ws://203.0.113.7:6061/broad"));
            } catch (URISyntaxException e) {
                Log.e(TAG, "uri is can not open");
            }
            Log.d(TAG, "WsRunner doStart");
            Log.d(TAG, "Start推送地址：" + settings.getString("wsurl", "ws://203.0.113.7:6061/broad"));
            client = new WebSocketClient(url, userId);
            client.doStart();

            // Started right after connect is fired, so the first liveness check comes 30 seconds
            // after this start.
            keepAliveThread = new KeepAliveThread();
            keepAliveThread.start();

        }

        /**
         * Called from the keep-alive thread itself during a reconnect, so interrupting
         * keepAliveThread marks the calling thread; its next sleep then throws and that loop ends,
         * leaving the thread started by the following doStart to carry on.
         */
        private void doStop() {
            client.doStop();
            keepAliveThread.interrupt();
        }

        /**
         * Used from onDestroy: sendStopFlag clears isConnectAlive before the socket is closed and
         * the keep-alive thread interrupted. If run has not executed yet, client or
         * keepAliveThread is null and the resulting exception is caught and logged.
         */
        private void doShutDown() {
            try {
                client.setStopFlag(true);
                client.sendStopFlag(userId);
                client.doStop();
                keepAliveThread.interrupt();
                Log.d(TAG, "WsRunner doShutDown");

            } catch (Exception e) {
                Log.e(TAG, "WsRunner doShutDown failed");
            }
        }

        /**
         * Liveness loop: every 30,000 ms (30 * 1000) it either sends a subscribe line over a live
         * client or replaces the client through doStop and doStart. It ends only on interruption,
         * which doShutDown and the self-interrupt during a reconnect cause.
         */
        class KeepAliveThread extends Thread {

            @Override
            public void run() {
                Log.d(TAG, "KeepAlive run");
                do {
                    Log.d(TAG, "KeepAlive loop");
                    try {
                        TimeUnit.MILLISECONDS.sleep(30 * 1000);
                    } catch (InterruptedException e) {
                        return;
                    }

                    // Catches an interrupt that arrives after the sleep finished, so a stopped
                    // thread does not touch the client once more.
                    if (Thread.currentThread().isInterrupted()) return;
                    try {
                        // Analytics events are sent only when the eventLimit preference is exactly
                        // Y and the device reports a network; the default N turns them off.
                        Log.d(TAG, settings.getString("eventLimit", "N") + ":" + ("Y".equals(settings.getString("eventLimit", "N"))));
                        Log.d(TAG, "try to keepAlive " + DeviceInfo.isNetWorkConnected(getApplicationContext()));
                        // This is the client's own flag, not a socket probe: onOpen, onMessage and
                        // a successful keepSocketAlive set it, while onClose, onError, a failed
                        // keepalive send and sendStopFlag clear it.
                        if (client.isConnectAlive()) {
                            Log.d(TAG, "try to keepAlive " + DeviceInfo.isNetWorkConnected(getApplicationContext()));
                            if ("Y".equals(settings.getString("eventLimit", "N")) && DeviceInfo.isNetWorkConnected(getApplicationContext())) {
                                HashMap<String, String> events = new HashMap<>();
                                events.put("手机型号", DeviceInfo.getDeviceModel());
                                events.put("用户ID", userId);
                                events.put("系统版本", DeviceInfo.getReleaseVersion());
                                MobclickAgent.onEvent(getApplicationContext(), "ws_connection_success", events);
                            }
                            client.keepSocketAlive();
                        } else {
                            if ("Y".equals(settings.getString("eventLimit", "N")) && DeviceInfo.isNetWorkConnected(getApplicationContext())) {
                                HashMap<String, String> events = new HashMap<>();
                                events.put("手机型号", DeviceInfo.getDeviceModel());
                                events.put("用户ID", userId);
                                events.put("系统版本", DeviceInfo.getReleaseVersion());
                                MobclickAgent.onEvent(getApplicationContext(), "ws_connection_failed", events);
                            }
                            // Reconnect path: this replaces client and keepAliveThread with new
                            // ones, and the interrupt doStop raises on this thread makes the next
                            // sleep throw, so only the new thread keeps looping.
                            doStop();
                            doStart();
                        }
                    } catch (Exception e) {
                        // A failure inside one pass is logged and the loop sleeps again instead of
                        // ending.
                        Log.e(TAG, e.getMessage());
                    }
                } while (true);
            }
        }
    }

    /**
     * ws客户端
     */
    class WebSocketClient extends org.java_websocket.client.WebSocketClient {

        /**
         * Volatile because the library's callbacks write it while the keep-alive thread reads it.
         */
        private volatile boolean isConnectAlive = false;
        private static final String TAG = "zendevo-wsclient";
        private final String userId;

        public WebSocketClient(URI serverURI, String userId) {
            super(serverURI);
            this.userId = userId;
        }

        /**
         * connect only starts the handshake and the outcome arrives later through onOpen or
         * onError; an exception here is logged and leaves isConnectAlive false, so the keep-alive
         * loop reconnects.
         */
        public void doStart() {
            try {
                connect();
                Log.d(TAG, "start ws client connect fired");
            } catch (Exception e) {
                Log.e(TAG, "start ws client error");
            }
        }

        /**
         * Closes the underlying connection with code 100 and then calls close(); each step has its
         * own catch, so a failure in the first still lets the second run.
         */
        public void doStop() {
            Log.d(TAG, "stop websocket client....");
            try {
                getConnection().close(100, "do stop");
            } catch (Exception e) {
                Log.e(TAG, "stop ws client error");
            }
            try {
                close();
            } catch (Exception e) {
                Log.e(TAG, "stop ws client error");
            }
        }

        /**
         * Marks the client alive, then subscribes by sending cachesub:<userId>:android, so userId
         * abc gives cachesub:abc:android. The address logging has its own catch so a missing
         * address cannot stop the subscription, and the analytics events record whether the send
         * succeeded.
         */
        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.w(TAG, "WebSocketClient onOpen");
            try {
                WebSocket webSocket = getConnection();
                Log.d(TAG, "open" + webSocket.getRemoteSocketAddress().getHostName() + ":" + webSocket.getRemoteSocketAddress().getPort());
                Log.d(TAG, "open" + webSocket.getLocalSocketAddress().getHostName() + ":" + webSocket.getLocalSocketAddress().getPort());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            isConnectAlive = true;
            StringBuffer msgBuffer = new StringBuffer();
            msgBuffer.append("cachesub:");
            msgBuffer.append(userId);
            msgBuffer.append(":android");
            Log.w(TAG, msgBuffer.toString());
            try {
                send(msgBuffer.toString());
                if ("Y".equals(settings.getString("eventLimit", "N"))) {
                    HashMap<String, String> events = new HashMap<>();
                    events.put("手机型号", DeviceInfo.getDeviceModel());
                    events.put("用户ID", userId);
                    events.put("系统版本", DeviceInfo.getReleaseVersion());
                    events.put("网络是否可用", String.valueOf(DeviceInfo.isNetWorkConnected(getApplicationContext())));
                    MobclickAgent.onEvent(getApplicationContext(), "open_ws_client_success", events);
                }
            } catch (Exception e) {
                Log.e(TAG, "open ws client error");
                if ("Y".equals(settings.getString("eventLimit", "N"))) {
                    HashMap<String, String> events = new HashMap<>();
                    events.put("手机型号", DeviceInfo.getDeviceModel());
                    events.put("用户ID", userId);
                    events.put("系统版本", DeviceInfo.getReleaseVersion());
                    events.put("网络是否可用", String.valueOf(DeviceInfo.isNetWorkConnected(getApplicationContext())));
                    MobclickAgent.onEvent(getApplicationContext(), "open_ws_client_failed", events);
                }
            }
        }

        /**
         * Any received text counts as proof of life. A msgId already stored locally is deleted and
         * the push is not shown again; otherwise the payload is filtered and shown. Whenever msgId
         * is present the push is then acknowledged, and if that acknowledgement cannot be sent the
         * id is stored so the next delivery of the same id is only acknowledged.
         */
        @Override
        public void onMessage(String msgFromSocket) {

            isConnectAlive = true;

            Log.i(TAG, "push received = " + msgFromSocket);
            // The intent only carries fields into init; it is not broadcast here.
            Intent intent = new Intent(DIVIDE_RESULT);
            intent.setAction("com.zendevo.servicecallback.content");
            try {
                JSONObject msgObject = new JSONObject(msgFromSocket);

                // entityId is parsed with this pattern, year down to milliseconds with no
                // separators; a value that does not match throws ParseException, which skips both
                // the notification and the acknowledgement.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                long now = System.currentTimeMillis();
                // queryMsgIds creates the id table if missing, so deleteMsgIdByMsgId below can
                // assume it exists.
                List<MsgId> msgIds = queryMsgIds();
                // optString keeps a push without msgId from throwing here; getString is used only
                // after a stored match was found.
                if (isHaveMsgId(msgIds, msgObject.optString("msgId"))) {
                    deleteMsgIdByMsgId(msgObject.getString("msgId"));
                } else {
                    if (msgObject.has("context")) {
                        JSONObject pushData = new JSONObject(msgObject.getString("context"));
                        // Without entityId the time stays 0, so now - 0 is far outside the 8-hour
                        // window and only lottery_prize pushes pass.
                        long entityIdTime = 0L;
                        if (pushData.has("entityId")) {
                            Date dateEntity = simpleDateFormat.parse(pushData.getString("entityId"));
                            entityIdTime = dateEntity.getTime();
                        }

                        // data and data_type are required: a missing key throws JSONException,
                        // which is caught below and also skips the acknowledgement.
                        JSONObject msg = new JSONObject(pushData.getString("data"));
                        boolean isSend = false;
                        // lottery_prize is always shown; every other type, alo_plan included, is
                        // shown only if entityId lies less than 8 * 60 * 60 * 1000 = 28,800,000 ms
                        // before now. A push stamped 9 hours earlier gives 32,400,000, fails the
                        // test and is dropped without a notification, though it is still
                        // acknowledged.
                        if ("lottery_prize".equals(msg.getString("data_type"))) {
                            isSend = true;
                        } else if ("alo_plan".equals(msg.getString("data_type"))) {
                            if (now - entityIdTime < 8 * 60 * 60 * 1000) {
                                isSend = true;
                            }
                        } else {
                            if (now - entityIdTime < 8 * 60 * 60 * 1000) {
                                isSend = true;
                            } else {
                                isSend = false;
                            }
                        }
                        if (isSend) {
                            Log.d(TAG, "push 2 = " + msg);
                            // msg and data_type are copied unconditionally and throw when absent;
                            // the other keys are copied only when present, so init may read null
                            // for them and build a route such as #pushproject/null.
                            intent.putExtra("msg", msg.getString("msg"));
                            if (msg.has("title")) {
                                intent.putExtra("title", msg.getString("title"));
                            }
                            if (msg.has("url_id")) {
                                intent.putExtra("url_id", msg.getString("url_id"));
                            }
                            if (msg.has("lottery_id")) {
                                intent.putExtra("lottery_id", msg.getString("lottery_id"));
                            }
                            if (msg.has("plan_id")) {
                                intent.putExtra("plan_id", msg.getString("plan_id"));
                            }
                            intent.putExtra("data_type", msg.getString("data_type"));
                            if (msg.has("lottery_type")) {
                                intent.putExtra("lottery_type", msg.getString("lottery_type"));
                            }
                            if (msg.has("lottery_no")) {
                                intent.putExtra("lottery_no", msg.getString("lottery_no"));
                            }
                            Log.d(TAG, "push 3 = " + msg.getString("msg"));
                            if (msg.has("status")) {
                                intent.putExtra("status", msg.getString("status"));
                            }
                            if (msg.has("detail_id")) {
                                intent.putExtra("detail_id", msg.getString("detail_id"));
                            }
                            if (msg.has("station_id")) {
                                intent.putExtra("station_id", msg.getString("station_id"));
                            }
                            if (msg.has("type")) {
                                intent.putExtra("type", msg.getString("type"));
                            }
                            if (msg.has("entity_type")) {
                                intent.putExtra("entity_type", msg.getString("entity_type"));
                            }
                            if (msg.has("entity_id")) {
                                intent.putExtra("entity_id", msg.getString("entity_id"));
                            }
                            sendMsg(WsService.this, intent);
                        }
                    } else if (msgObject.has("msg")) {
                        intent.putExtra("data_type", "notice");
                        intent.putExtra("msg", msgObject.getString("msg"));
                        sendMsg(WsService.this, intent);
                    }
                }
                // The acknowledgement line is feedmsg:<userId>:<msgId>:android, for example
                // feedmsg:abc:m1:android for userId abc and msgId m1; it is sent for repeated and
                // filtered pushes as well as shown ones.
                if (msgObject.has("msgId")) {
                    String msgId = msgObject.getString("msgId");
                    StringBuffer msgBuffer = new StringBuffer();
                    msgBuffer.append("feedmsg:");
                    msgBuffer.append(userId);
                    msgBuffer.append(":");
                    msgBuffer.append(msgId);
                    msgBuffer.append(":android");
                    try {
                        WebSocket webSocket = getConnection();
                        Log.d(TAG, "msg" + webSocket.getRemoteSocketAddress().getHostName() + ":" + webSocket.getRemoteSocketAddress().getPort());
                        Log.d(TAG, "msg" + webSocket.getLocalSocketAddress().getHostName() + ":" + webSocket.getLocalSocketAddress().getPort());
                    } catch (Exception e) {

                    }
                    Log.d(TAG, msgBuffer.toString());
                    // On a failed send the id is stored with empty token and time, so when the
                    // server delivers it again the check above skips the notification and removes
                    // the row.
                    try {
                        send(msgBuffer.toString());
                    } catch (Exception e) {
                        Log.e(TAG, "ws client send error");
                        inserMsgId("", "", msgId);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Push meg decode fail");
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }

        /**
         * Only clears the flag; reconnecting is left to the keep-alive loop, which sees the
         * cleared flag on its next pass.
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {

            Log.d(TAG, "close websocket client....");
            isConnectAlive = false;
        }

        public void setStopFlag(boolean stop) {
        }

        /**
         * Only clears isConnectAlive; the userId argument is not used.
         */
        public void sendStopFlag(String userId) {
            isConnectAlive = false;
        }

        /**
         * Clears the flag so the next keep-alive pass rebuilds the client.
         */
        @Override
        public void onError(Exception ex) {
            isConnectAlive = false;
            Log.d(TAG, "error websocket client...." + ex.getMessage());
        }

        /**
         * Sends the same cachesub line as onOpen and uses the result of send as the liveness
         * result: success sets isConnectAlive, an exception clears it so the following pass
         * reconnects.
         */
        private void keepSocketAlive() {
            try {
                WebSocket webSocket = getConnection();
                Log.d(TAG, "keepSocketAlive" + webSocket.getRemoteSocketAddress().getHostName() + ":" + webSocket.getRemoteSocketAddress().getPort());
                Log.d(TAG, "keepSocketAlive" + webSocket.getLocalSocketAddress().getHostName() + ":" + webSocket.getLocalSocketAddress().getPort());
            } catch (Exception e) {

            }
            StringBuffer msgBuffer = new StringBuffer();
            msgBuffer.append("cachesub:");
            msgBuffer.append(userId);
            msgBuffer.append(":android");
            try {
                send(msgBuffer.toString());
                isConnectAlive = true;
            } catch (Exception e) {
                Log.e(TAG, "send keepalive msg error");
                isConnectAlive = false;
            }
        }

        public boolean isConnectAlive() {
            return isConnectAlive;
        }

        /**
         * <p>初始化通知栏图标、标题、显示文本并发出通知</p>
         *
         * @param context 上下文对象
         */
        private void sendMsg(Context context, Intent msg) {
            // Creates the package-named channel at default importance on O and later, then builds
            // the notification; init runs first as the argument of buildNormal, so title, msg and
            // mContext are set before they are read.
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String CHANNEL_ONE_ID = context.getPackageName();
                String CHANNEL_ONE_NAME = "zendevo";
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                        CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(notificationChannel);
            }
            Notification.Builder builder = buildNormal(init(context, msg));
            // The id is a random int from 0 to 99,999, so notifications usually stack, but a
            // repeated id replaces the earlier one.
            nm.notify((int) (Math.random() * 100000), builder.build());
        }

        /**
         * Maps data_type to a title and a hash route for LaunchActivity, writing the shared
         * mContext, msg and title fields along the way. Unlisted types return an empty route and
         * keep the previous title; notice sets a title but no route.
         */
        private String init(Context context, Intent msg) {
            mContext = context;
            WsService.this.msg = msg.getStringExtra("msg");

            String data_type = msg.getStringExtra("data_type");
            String url = "";
            // Routes that end in System.currentTimeMillis() differ on every call: for live_score
            // with lottery_type X at time 1000 the route is #livescorelist/X/1000, and without
            // lottery_type it is #livescorelist/1000.
            if ("live_score".equals(data_type)) {
                WsService.this.title = "澳客赛事提醒";
                //点击需要打开的页面
                String lotteryType = msg.getStringExtra("lottery_type");
                if (null == lotteryType) {
                    url = "#livescorelist/" + System.currentTimeMillis();
                } else {
                    url = "#livescorelist/" + lotteryType + "/" + System.currentTimeMillis();
                }
            } else if ("lottery_prize".equals(data_type)) {
                WsService.this.title = "您的方案中奖了！";
                String lotteryid = msg.getStringExtra("lottery_id");
                url = "#pushproject/" + lotteryid;

            } else if ("alo_plan".equals(data_type)) {
                WsService.this.title = "追号通知提醒";
                String planId = msg.getStringExtra("plan_id");
                url = "#zhuihaoproject/" + planId;
            } else if ("lottery_result".equals(data_type)) {
                WsService.this.title = "您关注的彩票开奖啦！";
                String lottery_type = msg.getStringExtra("lottery_type");
                String lottery_no = msg.getStringExtra("lottery_no");
                // KL8 has its own list route without the type segment; any other type, including
                // null, goes into #lotteryresultlist/<type>/<no>/<millis>.
                if ("KL8".equals(lottery_type)) {
                    url = "#lotteryresultkl8list/" + lottery_no + "/" + System.currentTimeMillis();
                } else {
                    url = "#lotteryresultlist/" + lottery_type + "/" + lottery_no + "/" + System.currentTimeMillis();
                }
            } else if ("lottery_shop".equals(data_type)) {
                // Each listed status picks its own fixed title; three open the project page by
                // lottery_id and three open the bill page by detail_id and station_id. An unlisted
                // status gives an empty route and keeps the previous title.
                String status = msg.getStringExtra("status");
                if ("1012".equals(status)) {
                    WsService.this.title = "您的方案被拒单了!";
                    String lotteryid = msg.getStringExtra("lottery_id");
                    url = "#pushproject/" + lotteryid;
                } else if ("1020".equals(status)) {
                    WsService.this.title = "您的方案被接单了!";
                    String lotteryid = msg.getStringExtra("lottery_id");
                    url = "#pushproject/" + lotteryid;
                } else if ("999".equals(status)) {
                    WsService.this.title = "您的方案被抢单了!";
                    String lotteryid = msg.getStringExtra("lottery_id");
                    url = "#pushproject/" + lotteryid;
                } else if ("4000".equals(status)) {
                    WsService.this.title = "添加预存成功";
                    String detail_id = msg.getStringExtra("detail_id");
                    String station_id = msg.getStringExtra("station_id");
                    url = "#pushbillorder/" + detail_id + "/" + station_id;
                } else if ("4001".equals(status)) {
                    WsService.this.title = "提取预存成功";
                    String detail_id = msg.getStringExtra("detail_id");
                    String station_id = msg.getStringExtra("station_id");
                    url = "#pushbillorder/" + detail_id + "/" + station_id;
                } else if ("4002".equals(status)) {
                    WsService.this.title = "提取预存撤销";
                    String detail_id = msg.getStringExtra("detail_id");
                    String station_id = msg.getStringExtra("station_id");
                    url = "#pushbillorder/" + detail_id + "/" + station_id;
                }

            } else if ("letter".equals(data_type)) {
                WsService.this.title = msg.getStringExtra("title");
                String id = msg.getStringExtra("url_id");
                url = "#gamewebview/" + id;
            } else if ("notice".equals(data_type)) {
                WsService.this.title = "您有一条新消息";
                //不需要点击
            } else if ("month_bill".equals(data_type)) {
                // For month_bill the msg text is itself a JSON object holding title, msg and
                // cycle. On a parse failure the route stays empty, and any field read before the
                // failure keeps its new value while the rest keep their earlier ones.
                try {
                    JSONObject jsonObject = new JSONObject(WsService.this.msg);
                    WsService.this.title = jsonObject.getString("title");
                    WsService.this.msg = jsonObject.getString("msg");
                    String cycle = jsonObject.getString("cycle");
                    url = "#monthbill/" + cycle;
                } catch (JSONException e) {
                    Log.e("WsServiceBroadcast", e.getMessage());
                }
            } else if ("entity_detail".equals(data_type)) {
                WsService.this.title = msg.getStringExtra("title");
                String entityId = msg.getStringExtra("entity_id");
                String entityType = msg.getStringExtra("entity_type");
                url = "#shareentitydetail/" + entityId + "/" + entityType + "/" + System.currentTimeMillis();
            } else if ("select_number".equals(data_type)) {
                WsService.this.title = msg.getStringExtra("title");
                String lotteryType = msg.getStringExtra("lottery_type");
                url = "#selectnumpage/" + lotteryType + "/" + System.currentTimeMillis();
            } else if ("jinnang".equals(data_type)) {
                WsService.this.title = msg.getStringExtra("title");
                String type = msg.getStringExtra("type");
                url = "#jinnangpage/" + type + "/" + System.currentTimeMillis();
            } else if ("circle".equals(data_type)) {
                WsService.this.title = msg.getStringExtra("title");
                String type = msg.getStringExtra("type");
                url = "#circlepage/" + type + "/" + System.currentTimeMillis();
            } else if ("data_product".equals(data_type)) {
                WsService.this.title = msg.getStringExtra("title");
                String type = msg.getStringExtra("type");
                url = "#dataproductpage/" + type + "/" + System.currentTimeMillis();
            }
            return url;
        }

        /**
         * Reads the fields init just wrote; auto-cancel removes the notification when tapped, and
         * the channel id set on O and later matches the channel sendMsg created.
         */
        private Notification.Builder buildNormal(String url) {
            Notification.Builder builder = new Notification.Builder(mContext);
            builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND) //默认系统通知提示音
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setContentIntent(buildPendingIntent(url))
                    .setSmallIcon(Constants.Ticai.ICON);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                builder.setChannelId(mContext.getPackageName());
            }
            return builder;
        }

        /**
         * Opens LaunchActivity with the route in the url extra. A random request code keeps the
         * pending intents of different notifications apart, and FLAG_ONE_SHOT lets each be used
         * once.
         */
        private PendingIntent buildPendingIntent(String url) {
            Intent intent = new Intent(mContext, LaunchActivity.class);
            intent.putExtra("url", url);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            stackBuilder.addParentStack(LaunchActivity.class);
            stackBuilder.addNextIntent(intent);
            return PendingIntent.getActivity(mContext, (int) (Math.random() * 100000), intent, PendingIntent.FLAG_ONE_SHOT);
        }
    }

    /**
     * Records a msgId whose acknowledgement could not be sent, creating the table first if
     * missing; callers pass empty token and time, so only msgId matters to later lookups.
     */
    private void inserMsgId(String tokenId, String time, String msgId) {
        SqlOpenHelp sqlOpenHelp = new SqlOpenHelp(this, "zendevo", 2);
        SQLiteDatabase sqLiteDatabase = sqlOpenHelp.getReadableDatabase();
        sqLiteDatabase.execSQL("create table if not exists zendevo_user_msgids(id integer PRIMARY KEY AUTOINCREMENT UNIQUE, tokenId varchar(50),time varchar(50),msgId varchar(50))");
        // 创建ContentValues对象
        ContentValues values = new ContentValues();
        values.put("tokenId", tokenId);
        values.put("time", time);
        values.put("msgId", msgId);
        sqLiteDatabase.insert("zendevo_user_msgids", null, values);
        sqLiteDatabase.close();
    }

    /**
     * Loads every stored row into MsgId objects; the table is created first so a fresh database
     * yields an empty list. Cursor and database are closed in finally, and an error while reading
     * reaches the caller after that.
     */
    private List<MsgId> queryMsgIds() {
        SQLiteDatabase sqLiteDatabase = null;
        Cursor cursor = null;
        List<MsgId> msgIds;
        try {
            SqlOpenHelp sqlOpenHelp = new SqlOpenHelp(this, "zendevo", 2);
            sqLiteDatabase = sqlOpenHelp.getReadableDatabase();
            sqLiteDatabase.execSQL("create table if not exists zendevo_user_msgids(id integer PRIMARY KEY AUTOINCREMENT UNIQUE, tokenId varchar(50),time varchar(50),msgId varchar(50))");

            // 查询数据
            cursor = sqLiteDatabase.rawQuery("select * from zendevo_user_msgids", null);
            msgIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                MsgId msgId = new MsgId();
                msgId.setTokenId(cursor.getString(cursor.getColumnIndex("tokenId")));
                msgId.setTime(cursor.getString(cursor.getColumnIndex("time")));
                msgId.setMsgId(cursor.getString(cursor.getColumnIndex("msgId")));
                msgIds.add(msgId);
            }
        } finally {
            try {
                if (null != cursor) {
                    cursor.close();
                }
                if (null != sqLiteDatabase) {
                    sqLiteDatabase.close();
                }
            } catch (Exception e) {

            }
        }
        return msgIds;
    }

    /**
     * Removes every row with this msgId, duplicates included; it does not create the table,
     * relying on queryMsgIds having run first in onMessage.
     */
    private void deleteMsgIdByMsgId(String msgId) {
        SqlOpenHelp sqlOpenHelp = new SqlOpenHelp(this, "zendevo", 2);
        SQLiteDatabase sqLiteDatabase = sqlOpenHelp.getReadableDatabase();
        sqLiteDatabase.execSQL("delete from zendevo_user_msgids where msgId=?;", new Object[]{msgId});
        sqLiteDatabase.close();
    }

    /**
     * Linear scan comparing id with each stored msgId, stopping at the first match; an empty list
     * returns false. id must not be null, which optString in the caller ensures.
     */
    private boolean isHaveMsgId(List<MsgId> msgIds, String id) {
        boolean found = false;
        for (MsgId msgId :
                msgIds) {
            if (id.equals(msgId.getMsgId())) {
                found = true;
                break;
            }
        }
        return found;
    }
}
