/*
 * Runs the carrier one-click login through the JVerification SDK and routes its outcome either to
 * LoginResultActivity or straight to the app's WebView. onCreate checks that the SDK is
 * initialised and usable, installs custom portrait and landscape layouts for the SDK's
 * authorisation page, and then starts loginAuth; without SDK support it falls back to
 * handleAccessOkLogin at once. The layout builders add a back control, a link to SMS or password
 * login, and WeChat and QQ icons that start third-party login through JsObjectManager. Each of
 * these controls dismisses the authorisation page and finishes this activity. lastLoginType, read
 * from the launching intent, decides which third-party icon gets the highlighted drawable.
 */
package com.zendevo.tiyu20.third;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.PrivacyBean;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.zendevo.tiyu20.App;
import com.zendevo.tiyu20.Constants;
import com.zendevo.tiyu20.JsObjectManager;
import com.zendevo.tiyu20.R;
import com.zendevo.tiyu20.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class OneClickLoginActivity extends Activity {
    /**
     * Read in onCreate before either layout is built. Only "qq" and "wx" change an icon; any other
     * value, or null, leaves both icons plain.
     */
    private String lastLoginType;

    List<String> lackedPermission = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                UiUtils.isTranslucentOrFloating(this)) {
            UiUtils.fixOrientation(this);
        }
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        lastLoginType = intent.getStringExtra("lastLoginType");

        // Both checks must pass; if either fails, the authorisation page is never shown and the
        // WebView is sent to the ordinary login flow.
        final boolean isInitSuccess = JVerificationInterface.isInitSuccess();
        final boolean checkVerifyEnable = JVerificationInterface.checkVerifyEnable(this);
        if (isInitSuccess && checkVerifyEnable) {
            // 完全自定义布局的一键登录
            JVerificationInterface.setCustomUIWithConfig(getFullScreenPortraitConfig(), getFullScreenLandscapeConfig());
            JVerificationInterface.loginAuth(this, new VerifyListener() {
                @Override
                public void onResult(final int code, final String token, String operator) {
                    // The result is moved to the UI thread because it starts activities and
                    // finishes this one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 6000 is the only code treated as success: its token goes to
                            // LoginResultActivity as action 5, which exchanges it with the server.
                            // Code 6002 starts nothing, and every other code goes to
                            // toFailedActivity. finish runs in all three cases.
                            if (code == 6000) {
                                toSuccessActivity(5, token);
                                // Only the success path dismisses the authorisation page here, and
                                // it does so after LoginResultActivity has been started.
                                JVerificationInterface.dismissLoginAuthActivity();

                            } else if (code != 6002) {
                                toFailedActivity(code, token);
                            }
                            finish();
                        }
                    });
                }
            });
        } else {
            // This is the same call the SMS or password link makes, so the web page takes over the
            // login.
            App.instance.getWebView().loadUrl("javascript:handleAccessOkLogin()");
            this.finish();
        }

    }

    /**
     * 通过JVerifyUIConfig类添加授权页样式
     *
     * @return JVerifyUIConfig
     */
    private JVerifyUIConfig getFullScreenPortraitConfig() {
        // The Y offsets stack the portrait page from the top: logo at 73, number at 170, slogan at
        // 200 and login button at 225. The landscape builder uses a tighter set of values.
        JVerifyUIConfig.Builder builder = new JVerifyUIConfig.Builder();
        builder.setSloganTextColor(0xFFD0D0D9);
        builder.setLogoOffsetY(73);
        builder.setNumFieldOffsetY(170);
        builder.setSloganOffsetY(200);
        builder.setPrivacyState(true);
        builder.setLogoImgPath(Constants.Ticai.LOGO_IMG_PATH);
        builder.setNavTransparent(true);
        // The SDK return image is named here, but that button is hidden a few lines below, and
        // backView takes its place as a nav control.
        builder.setNavReturnImgPath("back_icon");
        builder.setCheckedImgPath("cb_chosen");
        builder.setUncheckedImgPath("cb_unchosen");
        builder.setNavReturnBtnHidden(true);
        builder.setNumberColor(0xFF222328);
        builder.setLogBtnImgPath("selector_btn_normal");
        builder.setLogBtnText("一键登录");
        builder.setLogBtnTextSize(20);
        builder.setLogBtnOffsetY(225);
        builder.setLogBtnWidth(300);
        builder.setLogBtnHeight(40);
        builder.setAppPrivacyColor(0xFFCCCCCC, 0xFFCCCCCC);
        List<PrivacyBean> privacyBeans = new ArrayList<>();
        // There is a single privacy entry. Its name, link and trailing text are joined with the
        // prefix from setPrivacyText to form the agreement line.
        PrivacyBean privacyBean = new PrivacyBean("《法律声明》", "http://legal.example/help/declaration.html", "》并接受蓝湾", "");

        privacyBeans.add(privacyBean);
        builder.setPrivacyText("我已年满十八岁，登录即同意《", "");
        builder.setPrivacyNameAndUrlBeanList(privacyBeans);
        builder.setPrivacyCheckboxHidden(false);
        builder.setPrivacyTextCenterGravity(true);
        builder.setPrivacyTextSize(10);
        builder.setPrivacyOffsetX(20);

        //添加自定义按钮
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The margins go through dp2Pix so the 15 dp inset scales with screen density, for example
        // to 45 px at density 3.0.
        backParams.setMargins(dp2Pix(this, 15), dp2Pix(this, 15), 0, 0);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        ImageView backView = new ImageView(this);
        backView.setImageResource(R.drawable.back_icon);
        backView.setLayoutParams(backParams);
        // The back control asks the web page to go back, through LoginController.goBack, before it
        // dismisses the SDK page and this activity.
        builder.addNavControlView(backView, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context context, View view) {
                App.instance.getWebView().loadUrl("javascript:LoginController.goBack()");
                JVerificationInterface.dismissLoginAuthActivity();
                OneClickLoginActivity.this.finish();
            }
        });
        RelativeLayout.LayoutParams smsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Anchored to the top right, 280 dp down and 30 dp in from the right edge.
        smsParams.setMargins(0, dp2Pix(this, 280), dp2Pix(this, 30), 0);
        smsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        smsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        TextView smsView = new TextView(this);
        smsView.setText("短信或密码登录");
        smsView.setTextColor(0xFF007BED);
        smsView.setLayoutParams(smsParams);
        // Leaves the SDK page and sends the WebView to handleAccessOkLogin, the same path used
        // when one-click login is unavailable.
        builder.addCustomView(smsView, false, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context context, View view) {
                App.instance.getWebView().loadUrl("javascript:handleAccessOkLogin()");
                JVerificationInterface.dismissLoginAuthActivity();
                OneClickLoginActivity.this.finish();
            }
        });
        RelativeLayout.LayoutParams thirdLoginParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        thirdLoginParams.setMargins(0, 0, 0, dp2Pix(this, 180));
        thirdLoginParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        thirdLoginParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        TextView thirdLoginView = new TextView(this);
        thirdLoginView.setText("第三方登录");
        thirdLoginView.setLayoutParams(thirdLoginParams);
        // The label only titles the icon row, so its click callback does nothing.
        builder.addCustomView(thirdLoginView, false, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context context, View view) {
            }
        });
        // The icon row is added as one custom view. Its callback is empty, and each ImageView
        // carries its own click listener instead.
        LinearLayout iconLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconLayoutParams.setMargins(0, 0, 0, dp2Pix(this, 80));
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        iconLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        iconLayoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        iconLayout.setLayoutParams(iconLayoutParams);
        ImageView weixinView = new ImageView(this);
        ImageView qqView = new ImageView(this);
        weixinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "weixin" and "qqzone" are the type names passed to JsObjectManager.thirdLogin.
                // The lastLoginType values "wx" and "qq" are a separate set, used only for the
                // highlight.
                JsObjectManager.thirdLogin(OneClickLoginActivity.this, "weixin");
                JVerificationInterface.dismissLoginAuthActivity();
                OneClickLoginActivity.this.finish();
            }
        });
        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsObjectManager.thirdLogin(OneClickLoginActivity.this, "qqzone");
                JVerificationInterface.dismissLoginAuthActivity();
                OneClickLoginActivity.this.finish();
            }
        });
        weixinView.setImageResource(R.drawable.weixin_icon);
        qqView.setImageResource(R.drawable.qq_icon);
        // At most one icon is swapped for its _rec variant; for example, "qq" replaces only the QQ
        // icon and leaves WeChat plain.
        if ("qq".equals(lastLoginType)) {
            qqView.setImageResource(R.drawable.qq_icon_rec);
        } else if ("wx".equals(lastLoginType)) {
            weixinView.setImageResource(R.drawable.weixin_icon_rec);
        }

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // No gap is added between the two portrait icons, whereas the landscape row pads each icon
        // by 25 px on both sides.
        itemParams.setMargins(0, 0, 0, 0);
        iconLayout.addView(weixinView, itemParams);
        iconLayout.addView(qqView, itemParams);
        builder.addCustomView(iconLayout, false, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context context, View view) {
            }
        });
        return builder.build();
    }

    /**
     * Landscape variant of the page, which differs from portrait in several ways. It hides the
     * status bar, leaves the SDK return button visible, and uses tighter Y offsets (logo 20,
     * number 110, slogan 145, button 175). Its privacy text size is 12 rather than 10.
     */
    private JVerifyUIConfig getFullScreenLandscapeConfig() {
        JVerifyUIConfig.Builder builder = new JVerifyUIConfig.Builder();
        builder.setStatusBarHidden(true);
        builder.setSloganTextColor(0xFFD0D0D9);
        builder.setSloganOffsetY(145);
        builder.setLogoOffsetY(20);
        builder.setNumFieldOffsetY(110);
        builder.setPrivacyState(true);
        builder.setLogoImgPath(Constants.Ticai.LOGO_IMG_PATH);
        builder.setNavTransparent(true);
        builder.setNavReturnImgPath("btn_back");
        builder.setCheckedImgPath("cb_chosen");
        builder.setUncheckedImgPath("cb_unchosen");
        builder.setNavReturnBtnHidden(false);
        builder.setNumberColor(0xFF222328);
        builder.setLogBtnImgPath("selector_btn_normal");
        builder.setLogBtnText("一键登录");
        builder.setLogBtnTextSize(20);
        builder.setLogBtnOffsetY(175);
        builder.setLogBtnWidth(300);
        builder.setLogBtnHeight(40);
        builder.setAppPrivacyColor(0xFFCCCCCC, 0xFFCCCCCC);
        List<PrivacyBean> privacyBeans = new ArrayList<>();
        PrivacyBean privacyBean = new PrivacyBean("《法律声明》", "http://legal.example/help/declaration.html", "》并接受蓝湾", "");

        privacyBeans.add(privacyBean);
        builder.setPrivacyText("我已年满十八岁，登录即同意《", "");
        builder.setPrivacyNameAndUrlBeanList(privacyBeans);
        builder.setPrivacyCheckboxHidden(false);
        builder.setPrivacyTextCenterGravity(true);
        builder.setPrivacyTextSize(12);
        // Here the privacy text is placed by a Y offset, while the portrait page sets an X offset
        // instead.
        builder.setPrivacyOffsetY(18);


        //添加自定义按钮
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backParams.setMargins(dp2Pix(this, 15), dp2Pix(this, 15), 0, 0);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        ImageView backView = new ImageView(this);
        backView.setImageResource(R.drawable.back_icon);
        backView.setLayoutParams(backParams);
        builder.addNavControlView(backView, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context context, View view) {
                App.instance.getWebView().loadUrl("javascript:LoginController.goBack()");
                JVerificationInterface.dismissLoginAuthActivity();
                OneClickLoginActivity.this.finish();
            }
        });
        RelativeLayout.LayoutParams smsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        smsParams.setMargins(0, dp2Pix(this, 15), dp2Pix(this, 15), 0);
        smsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        smsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        TextView smsView = new TextView(this);
        smsView.setText("短信或密码登录");
        smsView.setTextColor(0xFF007BED);
        smsView.setLayoutParams(smsParams);
        // Unlike portrait, the SMS or password link is a nav control at the top right, 15 dp from
        // both edges, though its click does the same as the portrait link.
        builder.addNavControlView(smsView, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context context, View view) {
                App.instance.getWebView().loadUrl("javascript:handleAccessOkLogin()");
                JVerificationInterface.dismissLoginAuthActivity();
                OneClickLoginActivity.this.finish();
            }
        });
        LinearLayout iconLayout = new LinearLayout(this);
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconLayoutParams.setMargins(0, dp2Pix(this, 235), 0, 0);
        // The row sits 235 dp from the top through dp2Pix, but the height of 110 is assigned
        // directly in pixels.
        iconLayoutParams.height = 110;
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        iconLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        iconLayoutParams.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        iconLayout.setLayoutParams(iconLayoutParams);
        ImageView weixinView = new ImageView(this);
        ImageView qqView = new ImageView(this);
        weixinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsObjectManager.thirdLogin(OneClickLoginActivity.this, "weixin");
                JVerificationInterface.dismissLoginAuthActivity();
                OneClickLoginActivity.this.finish();
            }
        });
        qqView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JsObjectManager.thirdLogin(OneClickLoginActivity.this, "qqzone");
                JVerificationInterface.dismissLoginAuthActivity();
                OneClickLoginActivity.this.finish();
            }
        });

        weixinView.setImageResource(R.drawable.weixin_icon);
        qqView.setImageResource(R.drawable.qq_icon);
        if ("qq".equals(lastLoginType)) {
            qqView.setImageResource(R.drawable.qq_icon_rec);
        } else if ("wx".equals(lastLoginType)) {
            weixinView.setImageResource(R.drawable.weixin_icon_rec);
        }
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 25 px on each side, not converted by dp2Pix, leaves a 50 px gap between the two icons.
        itemParams.setMargins(25, 0, 25, 0);
        iconLayout.addView(weixinView, itemParams);
        iconLayout.addView(qqView, itemParams);
        builder.addCustomView(iconLayout, false, new JVerifyUIClickCallback() {
            @Override
            public void onClicked(Context context, View view) {
            }
        });

        return builder.build();
    }


    /**
     * Action 5 tells LoginResultActivity to exchange the token with the server, but only on its
     * first creation.
     */
    private void toSuccessActivity(int action, String token) {
        Intent intent = new Intent(this, LoginResultActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("token", token);
        startActivity(intent);
    }


    private void toFailedActivity(int code, String token) {
        // Starts from the SDK-supplied token string, so an unlisted code keeps that string as the
        // message. For example, 2005 becomes 请求超时, while 2017 keeps the token text.
        String loginErrorMsg = token;
        if (code == 2003) {
            loginErrorMsg = "网络连接不通";
        } else if (code == 2005) {
            loginErrorMsg = "请求超时";
        } else if (code == 2016) {
            loginErrorMsg = "当前网络环境不支持认证";
        } else if (code == 2010) {
            loginErrorMsg = "未开启读取手机状态权限";
        } else if (code == 6001) {
            loginErrorMsg = "获取loginToken失败";
        } else if (code == 6006) {
            loginErrorMsg = "预取号结果超时，需要重新预取号";
        }
        Intent intent = new Intent(this, LoginResultActivity.class);
        // Action 6 makes LoginResultActivity call handleAccessOkLogin and close.
        intent.putExtra("action", 6);
        intent.putExtra("error_msg", loginErrorMsg);
        intent.putExtra("error_code", code);
        startActivity(intent);
    }


    /**
     * Converts dp to pixels by rounding dp times density to the nearest int; for example, 15 dp at
     * density 2.75 gives 41.25 + 0.5 = 41.75, which truncates to 41. If reading the display
     * metrics throws, the dp value is returned unscaled.
     */
    private int dp2Pix(Context context, float dp) {
        try {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dp * scale + 0.5f);
        } catch (Exception e) {
            return (int) dp;
        }
    }

}
