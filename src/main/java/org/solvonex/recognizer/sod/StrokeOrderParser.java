/*
 * Converts stroke order JSON into point lists. parse reads the paths array and hands each string
 * to parsePath. parsePath splits the string into command letters and numbers with one regex, then
 * walks the tokens while tracking the current point, the subpath start and the last curve control
 * point. Each path yields one flat list of points, and each curve adds a fixed number of sampled
 * points. Malformed JSON, a leading number, an unsupported command or a missing number all end in
 * IllegalArgumentException.
 */
package org.solvonex.recognizer.sod;

import android.graphics.PointF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns stroke order JSON ({"kanji", "unicode", "paths": [svg path, ...]}) into strokes, one
 * polyline per path, in drawing order. Coordinates stay in the data's 1024-unit box (y grows
 * downward); StrokeOrderView scales them. Supported path commands: M L H V C S Q T Z, absolute
 * and relative; curves are flattened into line segments.
 */
public class StrokeOrderParser {

    /**
     * A token is one command letter or one number with optional sign, fraction and exponent, so
     * "M10-5.5.5" splits into M, 10, -5.5 and .5.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "[A-Za-z]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
    /**
     * Each curve adds this many points, sampled at equal parameter steps. The curve start is not
     * repeated because it is already the last point.
     */
    private static final int CURVE_SEGMENTS = 8;

    private StrokeOrderParser() {
    }

    public static List<List<PointF>> parse(String json) {
        try {
            JSONArray paths = new JSONObject(json).getJSONArray("paths");
            List<List<PointF>> strokes = new ArrayList<>(paths.length());
            for (int i = 0; i < paths.length(); i++) {
                strokes.add(parsePath(paths.getString(i)));
            }
            return strokes;
        } catch (JSONException e) {
            // JSON errors are rethrown as IllegalArgumentException, so callers handle one
            // exception type for any bad data.
            throw new IllegalArgumentException("Invalid stroke order data: " + e.getMessage(), e);
        }
    }

    static List<PointF> parsePath(String path) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(path);
        while (m.find()) {
            tokens.add(m.group());
        }
        List<PointF> points = new ArrayList<>();
        float x = 0, y = 0, startX = 0, startY = 0;
        // last control point, for the smooth S/T commands
        float ctrlX = 0, ctrlY = 0;
        char cmd = 0;
        char prev = 0;
        int i = 0;
        // A number token with no letter before it reuses the current command, so "L 1 2 3 4" draws
        // two line segments.
        while (i < tokens.size()) {
            String t = tokens.get(i);
            if (Character.isLetter(t.charAt(0))) {
                cmd = t.charAt(0);
                i++;
                // Closing adds the subpath start as a point and consumes no numbers.
                if (cmd == 'Z' || cmd == 'z') {
                    x = startX;
                    y = startY;
                    points.add(new PointF(x, y));
                    prev = cmd;
                    continue;
                }
            } else if (cmd == 0) {
                throw new IllegalArgumentException("Path must start with a command: " + path);
            }
            boolean rel = Character.isLowerCase(cmd);
            // Relative commands are offsets from the current point; for absolute ones the offset
            // is zero.
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (Character.toUpperCase(cmd)) {
                case 'M':
                    x = ox + num(tokens, i++);
                    y = oy + num(tokens, i++);
                    startX = x;
                    startY = y;
                    points.add(new PointF(x, y));
                    // further pairs after a moveto are linetos
                    cmd = rel ? 'l' : 'L';
                    break;
                case 'L':
                    x = ox + num(tokens, i++);
                    y = oy + num(tokens, i++);
                    points.add(new PointF(x, y));
                    break;
                case 'H':
                    x = ox + num(tokens, i++);
                    points.add(new PointF(x, y));
                    break;
                case 'V':
                    y = oy + num(tokens, i++);
                    points.add(new PointF(x, y));
                    break;
                case 'C':
                case 'S': {
                    float x1, y1;
                    if (Character.toUpperCase(cmd) == 'C') {
                        x1 = ox + num(tokens, i++);
                        y1 = oy + num(tokens, i++);
                    } else {
                        // The previous control point is reflected through the current point only
                        // when the preceding command was a cubic. For example, current point
                        // (10,10) and control (6,8) give (14,12). Otherwise the first control
                        // point is the current point.
                        boolean smooth = "CcSs".indexOf(prev) >= 0;
                        x1 = smooth ? 2 * x - ctrlX : x;
                        y1 = smooth ? 2 * y - ctrlY : y;
                    }
                    float x2 = ox + num(tokens, i++);
                    float y2 = oy + num(tokens, i++);
                    float ex = ox + num(tokens, i++);
                    float ey = oy + num(tokens, i++);
                    // Evaluates the cubic Bezier at u = 1/8 through 1, so the last sample lands
                    // exactly on the endpoint.
                    for (int s = 1; s <= CURVE_SEGMENTS; s++) {
                        float u = (float) s / CURVE_SEGMENTS;
                        float v = 1 - u;
                        points.add(new PointF(
                                v * v * v * x + 3 * v * v * u * x1 + 3 * v * u * u * x2 + u * u * u * ex,
                                v * v * v * y + 3 * v * v * u * y1 + 3 * v * u * u * y2 + u * u * u * ey));
                    }
                    // The second control point is stored because a following S reflects it.
                    ctrlX = x2;
                    ctrlY = y2;
                    x = ex;
                    y = ey;
                    break;
                }
                case 'Q':
                case 'T': {
                    float x1, y1;
                    if (Character.toUpperCase(cmd) == 'Q') {
                        x1 = ox + num(tokens, i++);
                        y1 = oy + num(tokens, i++);
                    } else {
                        // T smooths only after Q or T. After any other command its control point
                        // is the current point, which makes the sampled segment a straight line.
                        boolean smooth = "QqTt".indexOf(prev) >= 0;
                        x1 = smooth ? 2 * x - ctrlX : x;
                        y1 = smooth ? 2 * y - ctrlY : y;
                    }
                    float ex = ox + num(tokens, i++);
                    float ey = oy + num(tokens, i++);
                    for (int s = 1; s <= CURVE_SEGMENTS; s++) {
                        float u = (float) s / CURVE_SEGMENTS;
                        float v = 1 - u;
                        points.add(new PointF(v * v * x + 2 * v * u * x1 + u * u * ex,
                                v * v * y + 2 * v * u * y1 + u * u * ey));
                    }
                    // The single control point is kept so that a following T can reflect it.
                    ctrlX = x1;
                    ctrlY = y1;
                    x = ex;
                    y = ey;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported path command '" + cmd + "' in " + path);
            }
            // After M this records L or l, because cmd was switched in the M case.
            prev = cmd;
        }
        return points;
    }

    private static float num(List<String> tokens, int index) {
        // A number is missing when the tokens run out or the next token is a letter; for example,
        // "M 5 L" fails on the L.
        if (index >= tokens.size() || Character.isLetter(tokens.get(index).charAt(0))) {
            throw new IllegalArgumentException("Missing number in path at token " + index);
        }
        return Float.parseFloat(tokens.get(index));
    }
}
