/*
 * Tests the location bridge and the route screen. The RecordingWebView shadow keeps every URL the
 * WebView loads in a static list, because one answer loads two javascript: URLs and only the last
 * one would otherwise be seen. Location tests give the shadow LocationManager a position and call
 * location or baiduLocation; the page then gets Global.handleGPSCallBack with the geocoded place,
 * followed by the named callback with '1' or '0'. The position is kept in the static
 * Constants.Ticai.STARTLAT and STARTLNG, which RoutePlanActivity reads as its start point, so
 * setUp resets those statics before each test. Route tests open RoutePlanActivity through
 * map(...), build it with Robolectric, idle the main looper and read markers, info windows,
 * overlays, the step list and the transit pager.
 */
package com.zendevo.tiyu20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.WalkingRouteLine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Location (fix, reverse geocode, page callbacks) and the route map (RoutePlanActivity). */
@RunWith(AppTestRunner.class)
@Config(shadows = LocationMapTest.RecordingWebView.class)
public class LocationMapTest {

    /** Keeps every URL the WebView loads: one geocoder answer loads two javascript: URLs at once. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so every WebView shadow writes to the same list; setUp clears it before each
         * test.
         */
        static final List<String> URLS = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            URLS.add(url);
            // Calls through so ShadowWebView still keeps its own last loaded URL.
            super.loadUrl(url);
        }
    }

    // a point in Hangzhou (start) and one about 3 km south of it (destination)
    private static final double LAT = 30.2741, LNG = 120.1551;
    private App app;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        // These statics outlive a single test; reset so each test starts without a start point,
        // without a pending callback and with isSend false.
        Constants.Ticai.STARTLAT = 0;
        Constants.Ticai.STARTLNG = 0;
        Constants.Ticai.STARTADDRESS = "";
        Constants.Ticai.GPS_callback = "";
        Constants.Ticai.isSend = false;
        RecordingWebView.URLS.clear();
        // Granted before the app starts, so location is allowed from launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        app = TestSupport.startApp();
        locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Drops intents queued during launch, so openMap's getNextStartedActivity gets the route
        // screen's intent.
        shadowOf(app).clearNextStartedActivities();
    }

    private void giveFix(String provider) {
        Location fix = new Location(provider);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        // The shadow returns this position as the last known one for the given provider only.
        shadowOf(locationManager).setLastKnownLocation(provider, fix);
    }

    private static boolean loaded(String url) {
        // Searches every URL loaded since setUp, not only the last.
        return RecordingWebView.URLS.contains(url);
    }

    /**
     * Order is province, city, longitude, latitude; the numbers come from string concatenation of
     * the doubles, e.g. "120.1551" and "30.2741".
     */
    private static final String GPS_CALLBACK =
            "javascript:Global.handleGPSCallBack('浙江省','杭州市','" + LNG + "','" + LAT + "');";

    @Test
    public void locationWithCallbackGivesGeocodedPlaceThenOne() {
        giveFix(LocationManager.GPS_PROVIDER);
        TestSupport.bridge(app).location("cb");
        // cb('1') is the last URL, so the geocoded call has to be the second to last: place first,
        // then the callback.
        assertTrue(TestSupport.waitFor(() -> loaded("javascript:cb('1');")));
        assertEquals(GPS_CALLBACK, RecordingWebView.URLS.get(RecordingWebView.URLS.size() - 2));
        // A delta of 0 demands the exact coordinates of the given position.
        assertEquals(LAT, Constants.Ticai.STARTLAT, 0);
        assertEquals(LNG, Constants.Ticai.STARTLNG, 0);
        // the timer sends no second answer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, RecordingWebView.URLS.stream().filter(u -> u.startsWith("javascript:cb(")).count());
    }

    @Test
    public void noFixAnswersZeroAfterTimerAndBaiduLocationTakesSamePath() {
        TestSupport.bridge(app).location("cb");
        // idle() runs only work that is already due, so with no position no callback has been sent
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RecordingWebView.URLS.stream().noneMatch(u -> u.startsWith("javascript:cb(")));
        // One simulated second later the timer answers '0', and no place is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(loaded("javascript:cb('0');"));
        assertTrue(RecordingWebView.URLS.stream().noneMatch(u -> u.contains("handleGPSCallBack")));

        // a later fix (network only) through baiduLocation() reaches the page the same way
        giveFix(LocationManager.NETWORK_PROVIDER);
        // baiduLocation takes no callback name; with only a network position it still reaches the
        // page with the same geocoded call.
        TestSupport.bridge(app).baiduLocation();
        assertTrue(TestSupport.waitFor(() -> loaded(GPS_CALLBACK)));
    }

    // a fix abroad (Tokyo), where the geocoder finds no address
    private static final double FAR_LAT = 35.6812, FAR_LNG = 139.7671;

    @Test
    public void geocoderFindingNoAddressAnswersZero() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(FAR_LAT);
        fix.setLongitude(FAR_LNG);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        TestSupport.bridge(app).location("cb");
        // A position the geocoder cannot name ends with '0' and no handleGPSCallBack.
        assertTrue(TestSupport.waitFor(() -> loaded("javascript:cb('0');")));
        assertTrue(RecordingWebView.URLS.stream().noneMatch(u -> u.contains("handleGPSCallBack")));
    }

    /** Opens the route screen as map(...) asks, from the page's bridge. */
    private RoutePlanActivity openMap() {
        // Arguments are longitude, latitude, name, address, province and city, as the marker and
        // info window checks below show.
        TestSupport.bridge(app).map("120.1500", "30.2460", "体彩店", "南山路1号", "浙江省", "杭州市");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RoutePlanActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is built by hand, then the looper is idled so posted work such as
        // route searches completes.
        RoutePlanActivity map = Robolectric.buildActivity(RoutePlanActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(RoutePlanActivity map, int id) {
        // Looks up through the decor view so any view in the activity's window is found.
        return text(map.getWindow().getDecorView(), id);
    }

    @Test
    public void mapAfterLocationShowsDestinationTimesAndRoutes() {
        giveFix(LocationManager.GPS_PROVIDER);
        TestSupport.bridge(app).location("cb");
        assertTrue(TestSupport.waitFor(() -> loaded("javascript:cb('1');")));
        RoutePlanActivity map = openMap();

        // The first overlay is the destination marker at the page's coordinates.
        Marker end = map.mBaidumap.getOverlays().get(0);
        assertEquals(30.2460, end.getPosition().latitude, 0);
        assertEquals(120.1500, end.getPosition().longitude, 0);
        // The first info window shows the name and address and carries the navigation button.
        View window = map.mBaidumap.getAllInfoWindows().get(0).getView();
        assertEquals("体彩店", text(window, R.id.txt_name));
        assertEquals("南山路1号", text(window, R.id.txt_address));
        assertNotNull(window.findViewById(R.id.btn_daohang));
        for (int id : new int[] {R.id.txt_car, R.id.txt_bus, R.id.txt_walk}) {
            // The three tab times are whole minutes, possible here because the location call above
            // left a start point.
            assertTrue(text(map, id), text(map, id).matches("\\d+分钟"));
        }

        // drive: the route from the start point is drawn and its time is the car tab's
        map.findViewById(R.id.drive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The drawn route overlay is registered as the map's marker click listener, so that is
        // where the test reads it back.
        DrivingRouteOverlay drive = (DrivingRouteOverlay) map.mBaidumap.getOnMarkerClickListener();
        assertEquals(LAT, drive.getData().getStarting().getLocation().latitude, 0);
        // Duration is in seconds and divided as integers, e.g. 725 s gives "12分钟" on the car tab.
        assertEquals(drive.getData().getDuration() / 60 + "分钟", text(map, R.id.txt_car));
        // The count of overlays after drawing the driving route is checked as is.
        assertEquals(3, map.mBaidumap.getOverlays().size());

        // walk: the steps are listed with their distances
        map.findViewById(R.id.walk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = map.findViewById(R.id.listview);
        WalkingRouteLine walk = ((WalkingRouteOverlay) map.mBaidumap.getOnMarkerClickListener()).getData();
        // One list row per walking step.
        assertEquals(walk.getAllStep().size(), list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(walk.getAllStep().get(0).getInstructions(), text(row, R.id.txt_desc));
        // Step distance is shown in metres with the 米 suffix.
        assertEquals(walk.getAllStep().get(0).getDistance() + "米", text(row, R.id.txt_distance));
    }

    @Test
    public void transitShowsOnePagePerLineAndSwitchingRedraws() {
        // The start point is set directly, so the screen skips locating.
        Constants.Ticai.STARTLAT = LAT;
        Constants.Ticai.STARTLNG = LNG;
        Constants.Ticai.STARTADDRESS = "杭州市拱墅区体育场路";
        RoutePlanActivity map = openMap();
        map.findViewById(R.id.transit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = map.findViewById(R.id.guidePages);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // The pager shows one page per transit line found, two here.
        assertEquals(2, pager.getAdapter().getCount());
        TransitRouteOverlay first = (TransitRouteOverlay) map.mBaidumap.getOnMarkerClickListener();
        checkPage(pager, first.getData());

        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        TransitRouteOverlay second = (TransitRouteOverlay) map.mBaidumap.getOnMarkerClickListener();
        // Switching the page draws a new overlay over a different line.
        assertNotSame(first, second);
        assertNotSame(first.getData(), second.getData());
        // Redrawing clears the old route, so the overlay count stays at 2.
        assertEquals(2, map.mBaidumap.getOverlays().size());
        checkPage(pager, second.getData());
    }

    /** Some page of the pager shows the line's vehicle, its stops and "N分钟 | 步行X公里". */
    private static void checkPage(ViewPager pager, TransitRouteLine line) {
        // Vehicle titles and entrance stops are each joined with "-", skipping steps without a
        // vehicle or without an entrance title.
        StringBuilder vehicles = new StringBuilder();
        StringBuilder stops = new StringBuilder();
        for (TransitRouteLine.TransitStep step : line.getAllStep()) {
            if (step.getVehicleInfo() != null) {
                vehicles.append(vehicles.length() > 0 ? "-" : "").append(step.getVehicleInfo().getTitle());
            }
            if (step.getEntrance().getTitle() != null) {
                stops.append(stops.length() > 0 ? "-" : "").append(step.getEntrance().getTitle());
            }
        }
        // Minutes are integer seconds/60; the distance uses "#.0", which has no required integer
        // digit, so 800 m gives ".8" and 3400 m gives "3.4", with the default locale's decimal
        // sign.
        String time = line.getDuration() / 60 + "分钟 | 步行"
                + new java.text.DecimalFormat("#.0").format(line.getDistance() / 1000.0) + "公里";
        // Pages are matched by title, so the check does not depend on the order in which the pager
        // holds its child views.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (text(page, R.id.title).equals(vehicles.toString())) {
                // The stops must contain the character 站, so an empty stop text cannot pass.
                assertTrue(stops.toString(), stops.toString().contains("站"));
                assertEquals(stops.toString(), text(page, R.id.content));
                assertEquals(time, text(page, R.id.time));
                return;
            }
        }
        // Reached only when no child page has this line's vehicle title.
        throw new AssertionError("no page for " + vehicles);
    }

    @Test
    public void navigationOpensGeoIntentElseBaiduNavigation() {
        Constants.Ticai.STARTLAT = LAT;
        Constants.Ticai.STARTLNG = LNG;
        RoutePlanActivity map = openMap();
        View button = map.mBaidumap.getAllInfoWindows().get(0).getView().findViewById(R.id.btn_daohang);
        button.performClick();
        // Robolectric starts any intent by default, so the geo: intent is recorded; it carries
        // latitude first, then longitude, with the address encoded as the query.
        Intent geo = shadowOf(map).getNextStartedActivity();
        assertEquals("geo:30.2460,120.1500?q=" + android.net.Uri.encode("南山路1号"), geo.getData().toString());

        // nothing handles geo: but Baidu's map app is installed
        shadowOf(app.getApplication()).checkActivities(true);
        ComponentName baidu = new ComponentName("com.baidu.BaiduMap", "com.baidu.BaiduMap.Navi");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(baidu);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("baidumap");
        // The registered filter makes VIEW intents with the baidumap scheme resolve to that app.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(baidu, filter);
        button.performClick();
        Intent navi = shadowOf(map).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", navi.getPackage());
        // The fallback targets that app's package with a directions URI.
        assertTrue(navi.getDataString(), navi.getDataString().startsWith("baidumap://map/direction"));
    }

    @Test
    public void noStartPointAsksForGpsOrLocatesAndMapOpensNothingWithoutLongitude() {
        // GPS off and no start point after setUp, so the screen asks for GPS in a dialog.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        RoutePlanActivity off = openMap();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("为了方便寻找附近彩店，请先打开GPS", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(off).getNextStartedActivity().getAction());

        // GPS on: the screen locates, geocodes and then fills the tab times
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RoutePlanActivity map = openMap();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        // simulateLocation delivers the position to listeners registered on the shadow
        // LocationManager.
        shadowOf(locationManager).simulateLocation(fix);
        assertTrue(TestSupport.waitFor(() -> loaded(GPS_CALLBACK)));
        assertEquals(LAT, Constants.Ticai.STARTLAT, 0);
        // Tab times fill in only after the location has been geocoded, so this is polled too.
        assertTrue(TestSupport.waitFor(() -> text(map, R.id.txt_walk).matches("\\d+分钟")));

        TestSupport.bridge(app).map("0", "30.2460", "a", "b", "c", "d");
        TestSupport.bridge(app).map("", "30.2460", "a", "b", "c", "d");
        // A longitude of "0" or an empty one starts no route screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void routeScreenLocatesWithCommaDecimalsAndBearsNoAddressFound() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        Locale locale = Locale.getDefault();
        // A locale whose decimal sign is a comma; the page must still get dotted numbers identical
        // to GPS_CALLBACK.
        Locale.setDefault(Locale.GERMANY);
        try {
            openMap();
            shadowOf(locationManager).simulateLocation(fix);
            assertTrue(TestSupport.waitFor(() -> loaded(GPS_CALLBACK)));
        } finally {
            // Restored in finally so a failing assert cannot leave the locale changed for later
            // tests.
            Locale.setDefault(locale);
        }

        Constants.Ticai.STARTLAT = 0;
        // Clears the start latitude and URL list so the next check sees only this second screen.
        RecordingWebView.URLS.clear();
        openMap();
        fix.setLatitude(FAR_LAT);
        fix.setLongitude(FAR_LNG);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // A position the geocoder cannot name leaves the start point unset and sends no place to
        // the page.
        assertEquals(0, Constants.Ticai.STARTLAT, 0);
        assertTrue(RecordingWebView.URLS.stream().noneMatch(u -> u.contains("handleGPSCallBack")));
    }
}
