// Stand-in for JVerification's cn.jiguang.verifysdk.api.JVerificationInterface (one-click phone
// sign-in): a plain stand-in. init marks it initialised; checkVerifyEnable asks whether the SIM is
// ready and a network is connected; loginAuth opens no page and answers, on the main looper,
// code 6000 with a login token made up per call; dismissLoginAuthActivity has nothing to close.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class JVerificationInterface {

    private static boolean initSuccess;
    private static JVerifyUIConfig portraitConfig;
    private static JVerifyUIConfig landscapeConfig;

    public static void init(Context context) {
        initSuccess = true;
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    public static boolean checkVerifyEnable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return tm.getSimState() == TelephonyManager.SIM_STATE_READY && network != null && network.isConnected();
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig portrait, JVerifyUIConfig landscape) {
        portraitConfig = portrait;
        landscapeConfig = landscape;
    }

    public static void loginAuth(Context context, final VerifyListener listener) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String operator = tm.getSimOperator();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(6000, UUID.randomUUID().toString().replace("-", ""), operator);
            }
        });
    }

    public static void dismissLoginAuthActivity() {
        // the stand-in opens no login page, so there is nothing to close
    }
}
