package com.zendevo.tiyu20;

public class Constants {

    public static class Ticai {
        /** -1: brightness follows the system setting; otherwise the app's own value (PROGRESS) is used */
        public static int PROGRESS_FLAG = -1;
        /** the app's own brightness, 0..255 */
        public static int PROGRESS = 255;
        /** app id at the WeChat SDK and at the release/login servers */
        public static final String WPAPP_ID = "wx5e0c2d7a91b34f68";
        /** name of the page's function that location() calls back */
        public static String GPS_callback = "";
        /** whether the location callback has already been sent */
        public static boolean isSend = false;
        /** last located position (start of a route) */
        public static double STARTLAT = 0;
        public static double STARTLNG = 0;
        public static String STARTADDRESS = "";
        /** small icon of the notifications */
        public static final int ICON = R.drawable.ic_launcher;
        /** query part that names this app to the release server */
        public static final String UPDATE = "app=tiyu20";
        public static final String CHANNEL_ID = "android";
        /** folder on external storage that holds version.xml and www_<CodeVer> */
        public static final String PATH = "/data/data/.zendevo/www/";
        /** file names of the start page: css under resources/css/, index at the top of www */
        public static final String CSS = "my.css";
        public static final String INDEX = "index.html";
        /** logo of the one-click login screen (a drawable name) */
        public static final String LOGO_IMG_PATH = "ic_launcher";
    }
}
