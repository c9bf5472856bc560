// Stand-in for JVerification's cn.jiguang.verifysdk.api.PrivacyBean: one privacy link of the
// login page.
package cn.jiguang.verifysdk.api;

public class PrivacyBean {

    private final String name;
    private final String url;
    private final String separator;
    private final String accessibility;

    public PrivacyBean(String name, String url, String separator, String accessibility) {
        this.name = name;
        this.url = url;
        this.separator = separator;
        this.accessibility = accessibility;
    }
}
