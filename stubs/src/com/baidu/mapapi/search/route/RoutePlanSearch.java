// Stand-in for Baidu Map SDK's com.baidu.mapapi.search.route.RoutePlanSearch (not served by any registry).
// Routes are computed from the from/to nodes: the great-circle distance, a duration from a speed per
// mode, one walking step with its instruction, and two transit lines (a bus and a metro line, named
// from the coordinates) that walk to a stop, ride, and walk on from a stop named after the nearest
// place of search.core.PlaceTable. A node without a location gives RESULT_NOT_FOUND. Results reach
// the listener on the main looper.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.RouteStep;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.core.VehicleInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every search is answered locally from the two points and never queries Baidu's route service as
 * the SDK does. Each call returns true and posts its result to the main looper, where the listener
 * set at that moment receives it.
 */
public class RoutePlanSearch {

    // metres per second
    private static final double DRIVE_SPEED = 30 / 3.6;
    private static final double WALK_SPEED = 4.5 / 3.6;
    private static final double BUS_SPEED = 15 / 3.6;
    private static final double METRO_SPEED = 35 / 3.6;
    // longest walk to or from a transit stop, metres
    private static final int MAX_STOP_WALK = 500;
    private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        final DrivingRouteResult result = new DrivingRouteResult();
        if (located(option.from, option.to, result)) {
            result.setRouteLines(oneStepRoute(new DrivingRouteLine(), new DrivingRouteLine.DrivingStep(),
                    option.from.getLocation(), option.to.getLocation(), DRIVE_SPEED));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetDrivingRouteResult(result);
                }
            }
        });
        return true;
    }

    public boolean walkingSearch(WalkingRoutePlanOption option) {
        final WalkingRouteResult result = new WalkingRouteResult();
        if (located(option.from, option.to, result)) {
            LatLng from = option.from.getLocation();
            LatLng to = option.to.getLocation();
            WalkingRouteLine.WalkingStep step = new WalkingRouteLine.WalkingStep();
            step.setInstructions("从起点向" + direction(from, to) + "步行" + distance(from, to) + "米，到达终点");
            result.setRouteLines(oneStepRoute(new WalkingRouteLine(), step, from, to, WALK_SPEED));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetWalkingRouteResult(result);
                }
            }
        });
        return true;
    }

    /**
     * The option's city is never read here, although the SDK's transit search uses it to choose
     * the city whose lines it searches.
     */
    public boolean transitSearch(TransitRoutePlanOption option) {
        final TransitRouteResult result = new TransitRouteResult();
        if (located(option.from, option.to, result)) {
            LatLng from = option.from.getLocation();
            LatLng to = option.to.getLocation();
            // Line numbers are derived from the rounded coordinates, not from real lines: the
            // metro line is 1 to 10 and the bus route 1 to 300. A given pair of points always gets
            // the same two lines, metro first.
            long a = Math.round(from.latitude * 1000) + Math.round(to.longitude * 1000);
            long b = Math.round(from.longitude * 100) + Math.round(to.latitude * 100);
            List<TransitRouteLine> lines = new ArrayList<TransitRouteLine>();
            lines.add(transitLine(from, to, "地铁" + (1 + Math.floorMod(b, 10)) + "号线", METRO_SPEED));
            lines.add(transitLine(from, to, (1 + Math.floorMod(a, 300)) + "路", BUS_SPEED));
            result.setRouteLines(lines);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetTransitRouteResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }

    private static boolean located(PlanNode from, PlanNode to, SearchResult result) {
        if (from == null || to == null || from.getLocation() == null || to.getLocation() == null) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return false;
        }
        result.error = SearchResult.ERRORNO.NO_ERROR;
        return true;
    }

    /** A route of one step from `from` to `to` at the given speed. */
    private static <S extends RouteStep, L extends RouteLine<S>> List<L> oneStepRoute(L line, S step, LatLng from,
            LatLng to, double speed) {
        step.setDistance(distance(from, to));
        step.setDuration(seconds(step.getDistance(), speed));
        fill(line, from, to, step.getDistance(), step.getDuration());
        line.setSteps(Collections.singletonList(step));
        return Collections.singletonList(line);
    }

    private static TransitRouteLine transitLine(LatLng from, LatLng to, String vehicle, double speed) {
        int distance = distance(from, to);
        // Each walk is a tenth of the distance, capped at 500 m, and the ride is the rest. For
        // 3000 m that gives walks of 300 and a ride of 2400, with stops at 0.1 and 0.9 along the
        // straight line.
        int walk = (int) Math.min(MAX_STOP_WALK, distance * 0.1);
        int ride = distance - 2 * walk;
        double f = distance == 0 ? 0 : walk / (double) distance;
        LatLng board = between(from, to, f);
        LatLng alight = between(from, to, 1 - f);

        List<TransitRouteLine.TransitStep> steps = new ArrayList<TransitRouteLine.TransitStep>();
        steps.add(transitStep(RouteNode.location(from), null, walk, WALK_SPEED));
        VehicleInfo info = new VehicleInfo();
        info.setTitle(vehicle);
        steps.add(transitStep(RouteNode.titleAndLocation(stopName(board), board), info, ride, speed));
        steps.add(transitStep(RouteNode.titleAndLocation(stopName(alight), alight), null, walk, WALK_SPEED));
        int duration = 0;
        for (TransitRouteLine.TransitStep step : steps) {
            duration += step.getDuration();
        }
        TransitRouteLine line = new TransitRouteLine();
        fill(line, from, to, distance, duration);
        line.setSteps(steps);
        return line;
    }

    private static TransitRouteLine.TransitStep transitStep(RouteNode entrance, VehicleInfo info, int distance,
            double speed) {
        TransitRouteLine.TransitStep step = new TransitRouteLine.TransitStep();
        step.setEntrance(entrance);
        step.setVehicleInfo(info);
        step.setDistance(distance);
        step.setDuration(seconds(distance, speed));
        return step;
    }

    private static void fill(RouteLine<?> line, LatLng from, LatLng to, int distance,
            int duration) {
        line.setStarting(RouteNode.location(from));
        line.setTerminal(RouteNode.location(to));
        line.setDistance(distance);
        line.setDuration(duration);
    }

    private static String stopName(LatLng point) {
        return PlaceTable.nearest(point)[PlaceTable.STREET] + "站";
    }

    private static LatLng between(LatLng from, LatLng to, double f) {
        return new LatLng(from.latitude + (to.latitude - from.latitude) * f,
                from.longitude + (to.longitude - from.longitude) * f);
    }

    private static int distance(LatLng from, LatLng to) {
        return (int) Math.round(DistanceUtil.getDistance(from, to));
    }

    private static int seconds(int distance, double speed) {
        return (int) Math.round(distance / speed);
    }

    private static String direction(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double bearing = Math.toDegrees(Math.atan2(Math.sin(dLng) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng)));
        int index = (int) Math.round(((bearing + 360) % 360) / 45) % 8;
        return DIRECTIONS[index];
    }
}
