/*
 * Turns local broadcasts carrying the action "com.zendevo.servicecallback.content" into system
 * notifications. The outer class owns one receiver instance and registers it with
 * LocalBroadcastManager under the constructor's context. For each broadcast, the inner receiver
 * first makes sure the notification channel exists. It then calls init to map the "data_type"
 * extra to a title, a message and an in-app route. Finally, buildNormal builds the notification,
 * whose tap reopens LaunchActivity with that route as its "url" extra. init must run before
 * buildNormal, because it sets the mContext, title and msg fields that buildNormal reads.
 */
package com.zendevo.tiyu20;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WsBroadcastServer {
    private final Context mContext;
    private final WsServiceBroadcast wsServiceBroadcast;
    /**
     * Tracks whether the receiver is currently registered. It keeps repeated register or
     * unregister calls from acting twice.
     */
    private boolean registTag =false;

    /**
     * 推送信息广播接收器注册
     * @param context 广播接收器上下文
     */
    public WsBroadcastServer(Context context) {
        this.mContext = context;
        wsServiceBroadcast = new WsServiceBroadcast();
    }


    protected void doRegisterReceiver() {
        // A second call while already registered does nothing, and a null context silently skips
        // registration.
        if(wsServiceBroadcast!=null&&mContext!=null&&!registTag){
            IntentFilter filter     = new IntentFilter("com.zendevo.servicecallback.content");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(wsServiceBroadcast, filter);
            registTag =true;
        }
    }

    protected void unRegisterReceiver() {
        // Does nothing unless a registration is recorded, so an unregister without a prior
        // register is harmless.
        if(wsServiceBroadcast!=null &&mContext!=null&&registTag){
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(wsServiceBroadcast);
            registTag=false;
        }
    }


    /**
     * Fields persist across broadcasts. msg is overwritten on every broadcast, but title keeps its
     * previous value whenever init sets none. This happens for an unknown data_type, an unlisted
     * lottery_shop status, or a month_bill parse that fails before "title". The first such
     * broadcast uses the initial literal.
     */
    private class WsServiceBroadcast extends BroadcastReceiver {
        private String msg   = "";
        private String title = "\u4f60\u6709\u4e00\u6761\u65b0\u6d88\u606f\uff01";
        private Context mContext;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id is the package name. Creating a channel whose id already exists
                // does not add a second one, so this can run on every broadcast.
                NotificationChannel channel = new NotificationChannel(context.getPackageName(), "kestrel", NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
            String  url     = init(context, intent);
            Notification.Builder builder = buildNormal(url);
            // The id is random in 0..99999; for example, Math.random() of 0.123456 gives 12345.
            // Notifications therefore usually stack, but two equal ids make the later one replace
            // the earlier one.
            manager.notify((int)(Math.random()*100000), builder.build());
        }

        /**
         * 根据推送类型设置通知标题、内容，并返回跳转地址
         *
         * @param context 广播接收器上下文
         */
        private String init(Context context, Intent intent) {
            this.mContext = context;
            this.msg = intent.getStringExtra("msg");
            String dataType = intent.getStringExtra("data_type");
            // The route stays empty for "notice" and for unmatched types, so a tap opens
            // LaunchActivity with an empty "url".
            String  url     = "";
            if ("live_score".equals(dataType)) {          //赛事推送
                this.title = "Kestrel\u8d5b\u4e8b\u63d0\u9192";
                String lotteryType = intent.getStringExtra("lottery_type");
                // A null lottery_type gives "#livescorelist/<millis>", and otherwise the result is
                // "#livescorelist/<type>/<millis>". Concatenating a missing extra elsewhere yields
                // the text "null" inside the route.
                url = lotteryType == null ? "#livescorelist/" +System.currentTimeMillis() :
                        "#livescorelist/" + lotteryType+"/"+System.currentTimeMillis();

            } else if ("lottery_prize".equals(dataType)) {     //彩票中奖（公告）
                this.title = "\u60a8\u7684\u65b9\u6848\u4e2d\u5956\u4e86\uff01";
                url = "#pushproject/" + intent.getStringExtra("lottery_id");
            } else if ("alo_plan".equals(dataType)) {         //代购追号
                this.title = "\u8ffd\u53f7\u901a\u77e5\u63d0\u9192";
                url = "#zhuihaoproject/" + intent.getStringExtra("plan_id");
            } else if ("lottery_result".equals(dataType)) {    //彩票关注开奖 （公告）
                this.title = "\u60a8\u5173\u6ce8\u7684\u5f69\u7968\u5f00\u5956\u5566\uff01";
                String lotteryType = intent.getStringExtra("lottery_type");
                String lotteryNo = intent.getStringExtra("lottery_no");
                // KL8 gets its own route without the type segment; every other type keeps it, for
                // example "#lotteryresultlist/<type>/<no>/<millis>".
                url = "KL8".equals(lotteryType) ? "#lotteryresultkl8list/" + lotteryNo +"/"+System.currentTimeMillis() :
                        "#lotteryresultlist/" + lotteryType + "/" + lotteryNo+"/"+System.currentTimeMillis();
            } else if ("lottery_shop".equals(dataType)) {
                // Statuses 1012, 1020 and 999 route to the plan by lottery_id. Statuses 4000, 4001
                // and 4002 route to the bill order by detail_id and station_id. Any other status
                // leaves both the route and the title unchanged.
                String status = intent.getStringExtra("status");
                if ("1012".equals(status)) {
                    this.title = "\u60a8\u7684\u65b9\u6848\u88ab\u62d2\u5355\u4e86!";
                    url = "#pushproject/" + intent.getStringExtra("lottery_id");
                } else if ("1020".equals(status)) {
                    this.title = "\u60a8\u7684\u65b9\u6848\u88ab\u63a5\u5355\u4e86!";
                    url = "#pushproject/" + intent.getStringExtra("lottery_id");
                } else if ("999".equals(status)) {
                    this.title = "\u60a8\u7684\u65b9\u6848\u88ab\u62a2\u5355\u4e86!";
                    url = "#pushproject/" + intent.getStringExtra("lottery_id");
                } else if ("4000".equals(status)) {
                    this.title = "\u6dfb\u52a0\u9884\u5b58\u6210\u529f";
                    url = "#pushbillorder/" + intent.getStringExtra("detail_id") + "/" + intent.getStringExtra("station_id");
                } else if ("4001".equals(status)) {
                    this.title = "\u63d0\u53d6\u9884\u5b58\u6210\u529f";
                    url = "#pushbillorder/" + intent.getStringExtra("detail_id") + "/" + intent.getStringExtra("station_id");
                } else if ("4002".equals(status)) {
                    this.title = "\u63d0\u53d6\u9884\u5b58\u64a4\u9500";
                    url = "#pushbillorder/" + intent.getStringExtra("detail_id") + "/" + intent.getStringExtra("station_id");
                }
            } else if ("letter".equals(dataType)) {                //私信
                this.title = intent.getStringExtra("title");
                url = "#gamewebview/" + intent.getStringExtra("url_id");
            } else if ("notice".equals(dataType)) {                //通知（公告）
                this.title = "\u60a8\u6709\u4e00\u6761\u65b0\u6d88\u606f";
            } else if ("month_bill".equals(dataType)) {        //月账单推送
                try {
                    // Here the "msg" extra holds JSON with title, msg and cycle keys. title is
                    // read first, so if "msg" is missing the title has already changed while msg
                    // keeps the raw JSON, and the route stays empty.
                    JSONObject monthBill = new JSONObject(msg);
                    this.title = monthBill.getString("title");
                    this.msg = monthBill.getString("msg");
                    url = "#monthbill/" + monthBill.getString("cycle");
                } catch (JSONException e) {
                    Log.e("WsServiceBroadcast", e.getMessage());
                }
            } else if ("entity_detail".equals(dataType)) {
                this.title = intent.getStringExtra("title");
                url = "#shareentitydetail/" + intent.getStringExtra("entity_id") + "/"
                        + intent.getStringExtra("entity_type")+"/"+System.currentTimeMillis();
            }else if ("select_number".equals(dataType)) {
                this.title = intent.getStringExtra("title");
                url = "#selectnumpage/" + intent.getStringExtra("lottery_type")+"/"+System.currentTimeMillis();
            }else if ("jinnang".equals(dataType)) {
                this.title = intent.getStringExtra("title");
                url = "#jinnangpage/" + intent.getStringExtra("type")+"/"+System.currentTimeMillis();
            }else if ("circle".equals(dataType)) {
                this.title = intent.getStringExtra("title");
                url = "#circlepage/" + intent.getStringExtra("type")+"/"+System.currentTimeMillis();
            }else if ("data_product".equals(dataType)) {
                this.title = intent.getStringExtra("title");
                url = "#dataproductpage/" + intent.getStringExtra("type")+"/"+System.currentTimeMillis();
            }
            return url;
        }

        private Notification.Builder buildNormal(String url) {


            // On API 26 and later, the channel id set below links the notification to the channel
            // created in onReceive.
            Notification.Builder builder = new Notification.Builder(mContext);
            builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setContentTitle(this.title)
                    .setContentText(this.msg)
                    .setContentIntent(buildPendingIntent(url))
                    .setSmallIcon(Constants.Ticai.ICON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(mContext.getPackageName());
            }
            return builder;
        }

        /**
         * A random request code in 0..99999 keeps each notification's PendingIntent distinct, so
         * one does not replace another's extras. FLAG_ONE_SHOT lets it fire only once.
         */
        private PendingIntent buildPendingIntent(String url) {
            Intent intent = new Intent(mContext, LaunchActivity.class);
            intent.putExtra("url", url);

            // 构建任务栈
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
            // 添加父级栈及目标Intent
            stackBuilder.addParentStack(LaunchActivity.class);
            stackBuilder.addNextIntent(intent);

            // 获取PendingIntent
            return PendingIntent.getActivity(mContext, (int)(Math.random()*100000), intent, PendingIntent.FLAG_ONE_SHOT);
        }
    }

}
