/*
 * Records touches as strokes of points and paints them on each redraw. onTouchEvent starts a
 * stroke on down, adds the batched and current points on move, and ends the stroke on up, when the
 * DrawingListener gets the stroke count. The StrokeListener gets the count whenever a stroke is
 * added or removed, the list is cleared or it is replaced. inputEnabled and drawingLocked both
 * block touches, and clear lifts both. onDraw numbers the strokes from 1 and gives the last one
 * the highlight colour when one is set.
 */
package org.solvonex.recognizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Writing pad: touches become strokes, drawn as paths, optionally numbered at their start or
 * middle point. The last stroke can have its own (highlight) colour.
 */
public class KanjiDrawView extends View {

    public interface DrawingListener {
        void drawingStopped(int strokeCount);
    }

    public interface StrokeListener {
        void strokesUpdated(int strokeCount);
    }

    /**
     * Drawing order is stroke order; each stroke's number is its index plus one.
     */
    private List<Stroke> strokes = new ArrayList<Stroke>();
    /**
     * Non-null only while a finger is down; the same object is also in strokes, so its points are
     * drawn as they arrive.
     */
    private Stroke currentStroke;
    private DrawingListener drawingListener;
    private StrokeListener strokeListener;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint annotationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int strokeColor = Color.WHITE;
    /**
     * Null means no highlight, and every stroke uses strokeColor.
     */
    private Integer highlightColor;
    private boolean annotateStrokes;
    private boolean annotateStrokesMidway;
    private boolean inputEnabled = true;
    private boolean drawingLocked;

    public KanjiDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(6);
        annotationPaint.setColor(Color.RED);
        annotationPaint.setTextSize(24);
        setFocusable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false also leaves the down event unhandled, so no stroke starts.
        if (!inputEnabled || drawingLocked) {
            return false;
        }
        PointF point = new PointF(event.getX(), event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new Stroke();
                currentStroke.addPoint(point);
                // The stroke is added on down, so the stroke count the listener gets already
                // includes the unfinished stroke.
                strokes.add(currentStroke);
                notifyStrokesUpdated();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no open stroke, for example after a cancel, is declined.
                if (currentStroke == null) {
                    return false;
                }
                // Points batched since the last event come oldest first and are added before the
                // current point, so the path follows the finger in order.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    currentStroke.addPoint(new PointF(event.getHistoricalX(i), event.getHistoricalY(i)));
                }
                currentStroke.addPoint(point);
                break;
            case MotionEvent.ACTION_UP:
                if (currentStroke == null) {
                    return false;
                }
                currentStroke.addPoint(point);
                currentStroke = null;
                invalidate();
                if (drawingListener != null) {
                    // Called after the stroke is closed, with a count that includes it.
                    drawingListener.drawingStopped(strokes.size());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // The partial stroke stays in the list with the points it has so far.
                currentStroke = null;
                break;
            default:
                // Other actions, such as extra pointers, are not handled.
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < strokes.size(); i++) {
            List<PointF> points = strokes.get(i).getPoints();
            if (points.isEmpty()) {
                continue;
            }
            boolean last = i == strokes.size() - 1;
            // With two strokes and a highlight set, stroke 1 gets strokeColor and stroke 2 the
            // highlight.
            strokePaint.setColor(last && highlightColor != null ? highlightColor : strokeColor);
            Path path = new Path();
            PointF start = points.get(0);
            path.moveTo(start.x, start.y);
            // A tap gives a single point; a tiny segment makes it visible as a dot.
            path.lineTo(start.x + 0.5f, start.y + 0.5f);
            // The first point is drawn again here, after the small dot segment.
            for (PointF p : points) {
                path.lineTo(p.x, p.y);
            }
            canvas.drawPath(path, strokePaint);
            if (annotateStrokes) {
                // The midway point is index size / 2: 5 points give index 2, 4 give 2, and 1 gives
                // 0; the number's baseline sits at that point.
                PointF at = annotateStrokesMidway ? points.get(points.size() / 2) : start;
                canvas.drawText(Integer.toString(i + 1), at.x, at.y, annotationPaint);
            }
        }
    }

    private void notifyStrokesUpdated() {
        if (strokeListener != null) {
            strokeListener.strokesUpdated(strokes.size());
        }
    }

    public void setDrawingListener(DrawingListener listener) {
        drawingListener = listener;
    }

    public void setStrokeListener(StrokeListener listener) {
        strokeListener = listener;
    }

    /** Removes all strokes and lifts the input lock (the quiz locks the pad after a wrong answer). */
    public void clear() {
        strokes.clear();
        currentStroke = null;
        inputEnabled = true;
        drawingLocked = false;
        invalidate();
        notifyStrokesUpdated();
    }

    /** Clears the strokes and takes away the highlight and the drawing lock. */
    public void reset() {
        highlightColor = null;
        drawingLocked = false;
        // The highlight is dropped first; clear then empties the strokes, lifts both gates and
        // notifies.
        clear();
    }

    public void removeLastStroke() {
        if (strokes.isEmpty()) {
            return;
        }
        // The stroke being drawn can be removed too; currentStroke is cleared, so later moves are
        // ignored until the next down.
        strokes.remove(strokes.size() - 1);
        currentStroke = null;
        invalidate();
        notifyStrokesUpdated();
    }

    /** @return a copy of the strokes, safe to read on another thread. */
    public List<Stroke> getStrokes() {
        // The list is new, but the Stroke objects in it are the view's own.
        return new ArrayList<Stroke>(strokes);
    }

    public void setStrokes(List<Stroke> strokes) {
        // The caller's list is copied, so later changes to it do not change the view.
        this.strokes = new ArrayList<Stroke>(strokes);
        currentStroke = null;
        invalidate();
        notifyStrokesUpdated();
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setAnnotationColor(int color) {
        annotationPaint.setColor(color);
        invalidate();
    }

    /** Text size of the stroke numbers, in pixels. */
    public void setAnnotationSize(float size) {
        annotationPaint.setTextSize(size);
        invalidate();
    }

    public void setAnnotateStrokes(boolean annotate) {
        annotateStrokes = annotate;
        invalidate();
    }

    public void setAnnotateStrokesMidway(boolean midway) {
        annotateStrokesMidway = midway;
        invalidate();
    }

    /** Colour of the last stroke. */
    public void setHighlightColor(int color) {
        // Kept until reset sets it back to null.
        highlightColor = color;
        invalidate();
    }

    /** When false, touches are ignored. */
    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
    }

    /** When true, the strokes stay as drawn and no new ones are started. */
    public void setDrawingLocked(boolean locked) {
        drawingLocked = locked;
    }
}
