/*
 * One ordered piece of a route shape between two points. order ranks the pieces along the shape,
 * and distance holds the meters left to the end as last set by DirectionEngine.projectDistance.
 */
package cl.solrotec.isci.transportinspector.map;

import android.location.Location;

public class Segment implements Comparable<Segment> {
    private Location start;
    private Location end;
    /**
     * Position of this piece along its shape; compareTo and DirectionEngine's progress test both
     * rely on it.
     */
    private int order;
    /**
     * Takes no part in equals or compareTo, so two equal segments can hold different distances.
     */
    private double distance;

    public Segment(Integer order, Location start, Location end) {
        this.order = order;
        this.start = start;
        this.end = end;
    }

    @Override
    public int compareTo(Segment o) {
        if (this.order < o.order) {
            return -1;
        } else if (this.order == o.order) {
            return 0;
        }
        return 1;
    }

    public Location getStart() {
        return start;
    }

    public Location getEnd() {
        return end;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal segments need the same order and endpoints; the endpoints' own equals decides, so
        // LocationPoint ends are compared by coordinates.
        if (obj instanceof Segment) {
            Segment segment = (Segment) obj;
            return this.order == segment.order &&
                    this.start.equals(segment.start) &&
                    this.end.equals(segment.end);
        }
        return false;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }

    public void setOffset(double offset) {
        // The offset is not stored
    }
}
