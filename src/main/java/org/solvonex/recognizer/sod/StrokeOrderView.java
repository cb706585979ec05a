/*
 * Renders a list of strokes, each a point list in a 1024-unit square, scaled uniformly and
 * centered within the padded view. A float progress value decides how much is drawn. setStrokes
 * sets it to the stroke count so everything shows, and startAnimation drives it from 0 to the
 * count with a ValueAnimator. onDraw draws whole strokes below the integer part of progress and a
 * length fraction of the next one. Optional stroke numbers are drawn beside each stroke's first
 * point.
 */
package org.solvonex.recognizer.sod;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws stroke order data (as parsed by StrokeOrderParser, in a 1024-unit box) scaled to fit the
 * view, optionally numbering the strokes, and can animate the strokes one after the other.
 */
public class StrokeOrderView extends View {

    private static final float BOX_SIZE = 1024f;
    private static final long STROKE_DURATION_MS = 600;
    private static final int ANNOTATION_COLOR = Color.rgb(0xd0, 0x30, 0x30);

    /**
     * Never null, because setStrokes and clear store an empty list instead.
     */
    private List<List<PointF>> strokes = Collections.emptyList();
    // number of strokes drawn; the fraction is the drawn part of the next stroke
    private float progress;
    private boolean annotated;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint annotationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private ValueAnimator animator;

    public StrokeOrderView(Context context) {
        this(context, null);
    }

    public StrokeOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics));
        annotationPaint.setColor(ANNOTATION_COLOR);
        annotationPaint.setStyle(Paint.Style.FILL);
        annotationPaint.setTextAlign(Paint.Align.CENTER);
        annotationPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics));
    }

    /**
     * Shows the given strokes fully drawn (no animation).
     */
    public void setStrokes(List<List<PointF>> strokes) {
        stopAnimation();
        this.strokes = strokes == null ? Collections.<List<PointF>>emptyList()
                : new ArrayList<>(strokes);
        // Progress equal to the stroke count means every stroke is complete.
        progress = this.strokes.size();
        invalidate();
    }

    public List<List<PointF>> getStrokes() {
        return Collections.unmodifiableList(strokes);
    }

    public void clear() {
        setStrokes(null);
    }

    /**
     * Draws the current strokes again from the start, one after the other.
     */
    public void startAnimation() {
        stopAnimation();
        if (strokes.isEmpty()) {
            // With no strokes no animator is created, so isAnimating stays false.
            return;
        }
        progress = 0;
        animator = ValueAnimator.ofFloat(0, strokes.size());
        // 600 ms per stroke with a linear interpolator gives every stroke the same share of time;
        // for example, 5 strokes animate for 3000 ms.
        animator.setDuration(STROKE_DURATION_MS * strokes.size());
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Sets the final value exactly, so the last stroke is fully drawn even if the last
                // update fell short.
                progress = strokes.size();
                invalidate();
            }
        });
        animator.start();
        invalidate();
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    private void stopAnimation() {
        if (animator != null) {
            ValueAnimator a = animator;
            // Listeners are removed before cancel because cancel also reports the end to
            // listeners, and the end listener would set progress to the full stroke count.
            animator = null;
            a.removeAllUpdateListeners();
            a.removeAllListeners();
            a.cancel();
        }
    }

    public void setAnnotated(boolean annotated) {
        this.annotated = annotated;
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setAnnotationSize(float size) {
        annotationPaint.setTextSize(size);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (isAnimating()) {
            stopAnimation();
            // Stopping mid-animation leaves progress at the last update, so it is set to the count
            // and every stroke shows if the view is drawn again.
            progress = strokes.size();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (strokes.isEmpty()) {
            return;
        }
        // Half the stroke width keeps round caps inside the view, and the text size leaves room
        // for stroke numbers drawn up and to the left of start points.
        float pad = strokePaint.getStrokeWidth() / 2 + annotationPaint.getTextSize();
        float w = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * pad;
        float h = getHeight() - getPaddingTop() - getPaddingBottom() - 2 * pad;
        if (w <= 0 || h <= 0) {
            return;
        }
        // One scale for both axes keeps the square undistorted. For example, an inner area of 500
        // by 300 gives scale 300/1024 and an extra left offset of 100 to center the 300-wide box.
        float scale = Math.min(w, h) / BOX_SIZE;
        float left = getPaddingLeft() + pad + (w - BOX_SIZE * scale) / 2;
        float top = getPaddingTop() + pad + (h - BOX_SIZE * scale) / 2;

        // With progress 2.5, strokes 0 and 1 are drawn whole and stroke 2 to half its length. At
        // exactly 2.0, stroke 2 has fraction 0 and the loop stops.
        int full = (int) progress;
        for (int i = 0; i < strokes.size() && i <= full; i++) {
            List<PointF> points = strokes.get(i);
            // Empty strokes are skipped but still count, so later numbers keep their place in the
            // order.
            if (points.isEmpty()) {
                continue;
            }
            float fraction = i < full ? 1f : progress - full;
            if (fraction <= 0) {
                break;
            }
            drawStroke(canvas, points, fraction, left, top, scale);
            if (annotated) {
                PointF first = points.get(0);
                float x = left + first.x * scale;
                float y = top + first.y * scale;
                // The number sits above and to the left of the first point, at a distance that
                // scales with the text size.
                float offset = annotationPaint.getTextSize() * 0.7f;
                canvas.drawText(String.valueOf(i + 1), x - offset, y - offset / 2, annotationPaint);
            }
        }
    }

    /**
     * Draws the first part of a stroke: fraction 1 draws it all, 0.5 the first half of its length.
     */
    private void drawStroke(Canvas canvas, List<PointF> points, float fraction,
                            float left, float top, float scale) {
        // The total polyline length is used, so the fraction applies to drawn length rather than
        // to the number of points.
        float length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += distance(points.get(i - 1), points.get(i));
        }
        float remaining = length * fraction;
        path.reset();
        PointF p0 = points.get(0);
        path.moveTo(left + p0.x * scale, top + p0.y * scale);
        // A one-point stroke gets a tiny segment so the round cap paints a dot.
        if (points.size() == 1) {
            path.lineTo(left + p0.x * scale + 0.1f, top + p0.y * scale);
        }
        for (int i = 1; i < points.size(); i++) {
            PointF a = points.get(i - 1);
            PointF b = points.get(i);
            float d = distance(a, b);
            // At fraction 1 every segment is drawn, so float rounding in remaining cannot cut off
            // the end. For segments of 30 and 70 at fraction 0.5, remaining is 50: the first
            // segment is drawn whole, then 20/70 of the second.
            if (fraction < 1f && d > remaining) {
                // Guards against division by zero for a zero-length segment.
                float t = d == 0 ? 0 : remaining / d;
                path.lineTo(left + (a.x + (b.x - a.x) * t) * scale, top + (a.y + (b.y - a.y) * t) * scale);
                break;
            }
            path.lineTo(left + b.x * scale, top + b.y * scale);
            remaining -= d;
        }
        canvas.drawPath(path, strokePaint);
    }

    private static float distance(PointF a, PointF b) {
        return (float) Math.hypot(b.x - a.x, b.y - a.y);
    }
}
