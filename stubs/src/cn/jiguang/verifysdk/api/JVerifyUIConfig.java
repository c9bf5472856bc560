// Stand-in for JVerification's cn.jiguang.verifysdk.api.JVerifyUIConfig: the login page's
// settings, kept as they are given (the stand-in shows no page).
package cn.jiguang.verifysdk.api;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JVerifyUIConfig {

    private final Map<String, Object> settings;
    private final List<View> views;
    private final List<JVerifyUIClickCallback> callbacks;

    private JVerifyUIConfig(Builder builder) {
        settings = new HashMap<String, Object>(builder.settings);
        views = new ArrayList<View>(builder.views);
        callbacks = new ArrayList<JVerifyUIClickCallback>(builder.callbacks);
    }

    public static class Builder {
        private final Map<String, Object> settings = new HashMap<String, Object>();
        private final List<View> views = new ArrayList<View>();
        private final List<JVerifyUIClickCallback> callbacks = new ArrayList<JVerifyUIClickCallback>();

        private Builder set(String name, Object value) {
            settings.put(name, value);
            return this;
        }

        public Builder setSloganTextColor(int color) { return set("sloganTextColor", color); }
        public Builder setLogoOffsetY(int y) { return set("logoOffsetY", y); }
        public Builder setNumFieldOffsetY(int y) { return set("numFieldOffsetY", y); }
        public Builder setSloganOffsetY(int y) { return set("sloganOffsetY", y); }
        public Builder setPrivacyState(boolean state) { return set("privacyState", state); }
        public Builder setLogoImgPath(String path) { return set("logoImgPath", path); }
        public Builder setNavTransparent(boolean transparent) { return set("navTransparent", transparent); }
        public Builder setNavReturnImgPath(String path) { return set("navReturnImgPath", path); }
        public Builder setCheckedImgPath(String path) { return set("checkedImgPath", path); }
        public Builder setUncheckedImgPath(String path) { return set("uncheckedImgPath", path); }
        public Builder setNavReturnBtnHidden(boolean hidden) { return set("navReturnBtnHidden", hidden); }
        public Builder setNumberColor(int color) { return set("numberColor", color); }
        public Builder setLogBtnImgPath(String path) { return set("logBtnImgPath", path); }
        public Builder setLogBtnText(String text) { return set("logBtnText", text); }
        public Builder setLogBtnTextSize(int size) { return set("logBtnTextSize", size); }
        public Builder setLogBtnOffsetY(int y) { return set("logBtnOffsetY", y); }
        public Builder setLogBtnWidth(int width) { return set("logBtnWidth", width); }
        public Builder setLogBtnHeight(int height) { return set("logBtnHeight", height); }
        public Builder setAppPrivacyColor(int baseColor, int linkColor) { return set("appPrivacyColor", new int[]{baseColor, linkColor}); }
        public Builder setPrivacyText(String before, String after) { return set("privacyText", new String[]{before, after}); }
        public Builder setPrivacyNameAndUrlBeanList(List<PrivacyBean> beans) { return set("privacyBeans", beans); }
        public Builder setPrivacyCheckboxHidden(boolean hidden) { return set("privacyCheckboxHidden", hidden); }
        public Builder setPrivacyTextCenterGravity(boolean center) { return set("privacyTextCenterGravity", center); }
        public Builder setPrivacyTextSize(int size) { return set("privacyTextSize", size); }
        public Builder setPrivacyOffsetX(int x) { return set("privacyOffsetX", x); }
        public Builder setPrivacyOffsetY(int y) { return set("privacyOffsetY", y); }
        public Builder setStatusBarHidden(boolean hidden) { return set("statusBarHidden", hidden); }

        public Builder addNavControlView(View view, JVerifyUIClickCallback callback) {
            views.add(view);
            callbacks.add(callback);
            return this;
        }

        /**
         * Here finishFlag is ignored and the view only joins the same lists as nav views. In
         * JVerification, finishFlag decides whether a click on the view also closes the login
         * page.
         */
        public Builder addCustomView(View view, boolean finishFlag, JVerifyUIClickCallback callback) {
            views.add(view);
            callbacks.add(callback);
            return this;
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(this);
        }
    }
}
