/*
 * On boot completion, schedules a repeating wakeup alarm that targets this same receiver with the
 * action "zendevo.alarm.action". Each alarm delivery scans the running services for WsService by
 * class name and starts it if it is absent. On API 26 and later it is started as a foreground
 * service.
 */
package com.zendevo.tiyu20;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.List;

public class bootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent mIntent) {

        // 处理开机广播，启动alarm服务
        if(Intent.ACTION_BOOT_COMPLETED.equals(mIntent.getAction())){
            Intent intent = new Intent(context, bootReceiver.class);
            intent.setAction("zendevo.alarm.action");
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
            long firstime = SystemClock.elapsedRealtime();
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first delivery is due at once, since it uses the current elapsed time, and
            // repeats every 60*1000 = 60000 ms. The alarm wakes the device.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 60*1000, pi);
        }else if(mIntent.getAction().equals("zendevo.alarm.action")){
            // 验证ws服务是否启动,如果未启动，重新启动
            boolean isServiceWork =false;
            ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningService =
                    myManager.getRunningServices(Integer.MAX_VALUE);
            // The scan does not stop at the first match; one match anywhere is enough to mark the
            // service as running.
            for (int i = 0;i<runningService.size();i++){
                if(WsService.class.getName().equals(runningService.get(i).service.getClassName())){
                    isServiceWork = true;
                }
            }
            if(!isServiceWork){
                Intent server = new Intent(context, WsService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The platform requires a service started this way to call startForeground
                    // soon after it starts.
                    context.startForegroundService(server);
                } else {
                    context.startService(server);
                }
            }
        }
    }

}
