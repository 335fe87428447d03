/*
 * Decides whether a vehicle is on a route's inbound or return shape, from a stream of location
 * fixes. Each call to update fetches both shapes' segments near the new fix and picks the nearest
 * segment of each with nearestSegment. It then scores 1 for each shape along which the fix moved
 * forward since the previous call. The scores sit in two sliding windows of equal length; once
 * they are full, a clear majority for one shape returns "I" or "R", and otherwise the oldest score
 * in each window is dropped. projectDistance gives both the distance used to pick a segment and
 * the distance left to that segment's end, which scoreSegment compares.
 */
package cl.solrotec.isci.transportinspector.heading;

import android.location.Location;
import android.util.Log;

import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.routemap.geo.GeoUtils;
import cl.solrotec.isci.transportinspector.map.Segment;
import cl.solrotec.isci.transportinspector.database.GridShapeHelper;

import java.util.LinkedList;
import java.util.List;

public class DirectionEngine {
    /**
     * Holds one 0 or 1 per update after the first. Both lists gain and lose entries together, so
     * update checks only the size of inboundScores.
     */
    private LinkedList<Integer> returnScores;
    private LinkedList<Integer> inboundScores;

    /**
     * Fix from the previous stored call; it is null only before the first call, which makes that
     * call a set-up step.
     */
    private Location lastLocation;
    /**
     * Nearest segment of each shape at lastLocation, or null when none was within 40 m;
     * scoreSegment measures progress against it.
     */
    private Segment inboundSegment;
    private Segment returnSegment;


    /**
     * Number of scores needed before a decision, and the divisor of both ratios.
     */
    private int windowSize;
    private String routeId;

    public DirectionEngine(int windowSize, String routeId) {
        this.windowSize = windowSize;
        this.routeId = routeId;
        this.returnScores = new LinkedList<>();
        this.inboundScores = new LinkedList<>();
    }

    public String update(Location newLocation) {
        // getShapePairs yields the inbound segments first and the return segments second;
        // blockingGet makes update wait for that query on the calling thread.
        GridShapeHelper gsh = new GridShapeHelper(TranSappApplication.getAppContext());
        if (this.lastLocation == null) {
            // First read, save location and quit
            kotlin.Pair<List<Segment>, List<Segment>> shapePairSegments =
                    gsh.getShapePairs(this.routeId, newLocation).blockingGet();
            this.inboundSegment = nearestSegment(newLocation, shapePairSegments.getFirst());
            this.returnSegment = nearestSegment(newLocation, shapePairSegments.getSecond());
            this.lastLocation = newLocation;
            return null;
        }

        kotlin.Pair<List<Segment>, List<Segment>> shapePairEx = gsh.getShapePairs(this.routeId, newLocation).blockingGet();

        Segment inboundNearest = nearestSegment(newLocation, shapePairEx.getFirst());
        Segment returnNearest = nearestSegment(newLocation, shapePairEx.getSecond());

        // Scoring must run before the stored segments are replaced, because it needs the previous
        // segment as its reference.
        this.inboundScores.add(scoreSegment(this.inboundSegment, inboundNearest, this.lastLocation, newLocation));
        this.returnScores.add(scoreSegment(this.returnSegment, returnNearest, this.lastLocation, newLocation));

        Log.d("DirectionEngine", "i score: " + sumScores(this.inboundScores));
        Log.d("DirectionEngine", "r score: " + sumScores(this.returnScores));
        Log.d("DirectionEngine", "--");

        // A decision needs windowSize scores. With window 10 and 8 inbound points, inbound is 0.8
        // and qualifies if return is 0.3 or less.
        if (inboundScores.size() >= windowSize) {
            double inboundRatio = 1.0 * sumScores(inboundScores) / this.windowSize;
            double returnRatio = 1.0 * sumScores(returnScores) / this.windowSize;
            if (inboundRatio >= 0.7 && returnRatio <= 0.3) {
                // Returning here leaves the stored segments and lastLocation unchanged and the
                // score lists untrimmed.
                return "I";
            } else if (returnRatio >= 0.7 && inboundRatio <= 0.3) {
                return "R";
            } else {
                // With no clear majority, the oldest score of each list is dropped, so the window
                // slides forward one fix at a time.
                returnScores.removeFirst();
                inboundScores.removeFirst();
            }
        }
        this.inboundSegment = inboundNearest;
        this.returnSegment = returnNearest;
        this.lastLocation = newLocation;
        return null;
    }

    private int sumScores(LinkedList<Integer> list) {
        int sum = 0;
        for (int dist: list) {
            sum+=dist;
        }
        return sum;
    }

    /**
     * Returns the segment with the smallest projectDistance, keeping the first one on a tie.
     * Returns null when the list is empty or even the best is over 40 m away; a best of 41 m gives
     * null. Each projectDistance call also stores a remaining distance on its segment, which
     * scoreSegment reads later.
     */
    private Segment nearestSegment(Location location, List<Segment> segments) {
        if (segments.isEmpty()) {
            return null;
        }
        Segment nearest = null;
        double min = Double.MAX_VALUE;
        for (Segment segment: segments) {
            double dist = projectDistance(segment, location);
            if (min > dist) {
                min = dist;
                nearest = segment;
            }
        }
        if (min > 40) {
            return null;
        }
        return nearest;
    }

    /**
     * Calculates the distance from the location to the line defined by two coordinates (the
     * Segment {@link Segment}), written as ax + by + c = 0.
     *
     * And then it also calculates whether the nearest point to that line is contained using the
     * end and start of the segment. If it's not contained the distance to the nearest point either
     * end or start is returned.
     */

    private double projectDistance(Segment segment, Location location) {
        // Builds the segment's line with latitude as x and longitude as y. Equal latitudes give
        // the line x = lat, and equal longitudes give y = lon. Otherwise the line is y = a x + c
        // with slope a, written as a x - y + c = 0.
        double a;
        double b;
        double c;

        if (segment.getStart().getLatitude() == segment.getEnd().getLatitude()) {
            a = 1;
            b = 0;
            c = -segment.getStart().getLatitude();
        } else if (segment.getStart().getLongitude() == segment.getEnd().getLongitude()) {
            a = 0;
            b = 1;
            c = -segment.getStart().getLongitude();
        } else {
            a = (segment.getEnd().getLongitude() - segment.getStart().getLongitude()) /
                    (segment.getEnd().getLatitude() - segment.getStart().getLatitude());
            b = -1;
            c = segment.getStart().getLongitude() - a * segment.getStart().getLatitude();
        }

        // Foot of the perpendicular from the fix to that line, from the standard projection of a
        // point onto a x + b y + c = 0.
        double x0 = ((b * location.getLatitude() - a * location.getLongitude()) * b - a * c) /
                (Math.pow(a, 2) + Math.pow(b, 2));
        double y0 = ((-b * location.getLatitude() + a * location.getLongitude()) * a - c * b) /
                (Math.pow(a, 2) + Math.pow(b, 2));

        Location projectedPoint = new Location("");
        projectedPoint.setLatitude(x0);
        projectedPoint.setLongitude(y0);

        double segmentLength = GeoUtils.distanceMeters(segment.getStart(), segment.getEnd());
        double startOffset = GeoUtils.distanceMeters(segment.getStart(), projectedPoint);
        double endOffset = GeoUtils.distanceMeters(segment.getEnd(), projectedPoint);

        // The projection is off the segment when it lies farther from one end than the segment is
        // long. For a 100 m segment, a projection 120 m from the end and 20 m from the start lies
        // before the start, so the start's distance is returned and the remaining distance is the
        // full 100 m.
        if (startOffset > segmentLength || endOffset > segmentLength) {
            if (endOffset > segmentLength) {
                segment.setOffset(0);
                segment.setDistance(segmentLength);
                return GeoUtils.distanceMeters(segment.getStart(), location);
            } else {
                segment.setOffset(segmentLength);
                segment.setDistance(0);
                return GeoUtils.distanceMeters(segment.getEnd(), location);
            }
        }
        // Inside the segment, the stored distance is what remains to the end, in whole meters from
        // distanceMeters; a projection 30 m along a 100 m segment stores 70.
        segment.setOffset(startOffset);
        segment.setDistance(endOffset);
        return projectedPoint.distanceTo(location);
    }

    /**
     * Returns 1 when the fix moved forward along the shape: onto a higher-order segment, or within
     * the same segment with less distance left to its end. For example, order 5 with 80 m left,
     * then order 5 with 60 m left, scores 1. Staying put, moving back, or a missing segment on
     * either side scores 0.
     */
    private int scoreSegment(Segment calculated, Segment nearest, Location oldLoc, Location newLoc) {
        if (calculated == null || nearest == null) {
            return 0;
        }
        if (calculated.getOrder() == nearest.getOrder()) {
            if (calculated.getDistance() > nearest.getDistance()) return 1;
            else return 0;
        } else {
            if (calculated.getOrder() < nearest.getOrder()) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
