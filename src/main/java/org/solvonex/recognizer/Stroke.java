package org.solvonex.recognizer;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * One pen stroke: the points drawn between touching the pad and lifting the pen, in order.
 */
public class Stroke {

    private final List<PointF> points = new ArrayList<PointF>();

    public List<PointF> getPoints() {
        return points;
    }

    /** Adds one point to the stroke. */
    public void addPoint(PointF point) {
        points.add(point);
    }
}
