/*
 * Checks how StrokeOrderParser turns SVG-style path strings into point lists. Each path is wrapped
 * as the single entry of a JSON "paths" array, and the first stroke's points are rounded into
 * "x,y" text for comparison.
 */
package org.solvonex.recognizer.sod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.PointF;

import java.util.List;

import org.junit.Test;
import org.solvonex.recognizer.AppTestBase;

public class StrokeOrderParserTest extends AppTestBase {

    private static String points(String path) {
        List<List<PointF>> strokes = StrokeOrderParser.parse("{\"paths\":[\"" + path + "\"]}");
        StringBuilder sb = new StringBuilder();
        for (PointF p : strokes.get(0)) {
            sb.append(' ').append(Math.round(p.x)).append(',').append(Math.round(p.y));
        }
        return sb.toString().trim();
    }

    @Test
    public void relativeCommandsCurvesAndUnsupportedCommands() {
        // Relative steps give (10,20), (15,25), (25,25) and (25,20), then z returns to the start.
        assertEquals("10,20 15,25 25,25 25,20 10,20", points("M 10 20 l 5 5 h 10 v -5 z"));
        // The pair after m's first point is a relative line-to: 10+30, 20+40.
        assertEquals("10,20 40,60", points("m10,20 30,40"));
        // the smooth curve's first control point mirrors the last one of the curve before it
        String curves = points("M0 0 c0 8 10 8 10 0 s10 -8 10 0");
        assertEquals("0,0", curves.substring(0, 3));
        // The first curve ends with control point (10,8) at (10,0), so the mirrored control point
        // is (10,-8) and the second curve dips below zero.
        assertEquals("15,-6", curves.split(" ")[12]);
        assertEquals("20,0", curves.substring(curves.lastIndexOf(' ') + 1));
        try {
            // An arc command must be rejected.
            points("M 0 0 A 5 5 0 0 1 10 10 2");
            fail("arc accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
