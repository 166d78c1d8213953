/*
 * Draws an elevation profile as a step chart of machine levels across the route distance. setData
 * stores the samples and the total distance, then calls invalidate to request a redraw. onDraw
 * draws a filled background, dashed horizontal grid lines, the step path, percentage labels on the
 * y axis and distance labels on the x axis. The labels use km, or miles when the app's unit system
 * is 1.
 */
package com.obnonor.runonearth.element;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pafers.workout.MachineType;
import com.pafers.runonearth3.R;
import com.pafers.metrics.UnitConverter;
import com.obnonor.util.LevelConverter;
import com.obnonor.runonearth.RunOnEarth;

import java.util.LinkedList;
import java.util.Locale;

public class RunOnEarthInclineGraph extends View {
    private double m_distance = 0;
    private LinkedList<Double> m_elevations;
    private Context m_context;

    public RunOnEarthInclineGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_context = context;
    }

    public RunOnEarthInclineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
    }

    public RunOnEarthInclineGraph(Context context) {
        super(context);
        m_context = context;
    }

    /**
     * The list is kept by reference, not copied; later changes to it show on the next draw.
     */
    public void setData(LinkedList<Double> elevations, double distance) {
        m_distance = distance;
        m_elevations = elevations;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        // Nothing is drawn when the distance is zero, negative or NaN (the negated comparison
        // catches NaN), or when there are no elevations.
        if (!(m_distance > 0) || m_elevations == null)
            return;

        final float graphLeftMargin = 35;
        final float graphBottomMargin = 20;
        final float width = canvas.getWidth();
        final float height = canvas.getHeight();
        final float graphLeft = 0;
        final float graphTop = 0;
        final float graphRight = width;
        // The bottom 20 px hold the x labels, and the left 35 px (graphLeftMargin) hold the y
        // labels.
        final float graphBottom = height - graphBottomMargin;

        Paint textPaint = new Paint();
        final Typeface textFontFace = Typeface.create("Helvetica", Typeface.NORMAL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(textFontFace);
        textPaint.setTextSize(12f);

        Paint graphFill = new Paint();
        graphFill.setColor(m_context.getResources().getColor(R.color.runonearth_deep_blue));
        graphFill.setStrokeWidth(0);

        Paint gridLine = new Paint();
        gridLine.setColor(m_context.getResources().getColor(R.color.runonearth_yellow));
        gridLine.setStyle(Paint.Style.STROKE);
        gridLine.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));
        gridLine.setStrokeWidth(1);

        Paint graphInclineLine = new Paint();
        graphInclineLine.setColor(m_context.getResources().getColor(R.color.runonearth_blue));
        graphInclineLine.setStrokeWidth(2);

        Paint graphPath = new Paint();
        graphPath.setColor(Color.WHITE);
        graphPath.setStrokeWidth(3);

        final int xGridCount = 6;
        // This is the distance per x label step: a 12 km route gives 2 km, labelled 0.0 to 12.0.
        double distance = m_distance / xGridCount;
        String metricUnit = "km";
        if (RunOnEarth.getInstance().getPrefs().getUnitSystem() == 1) {
            distance = UnitConverter.kmToMiles(distance);
            metricUnit = "mi";
        }

        // Draw Background
        canvas.drawRect(graphLeft + graphLeftMargin, graphTop, graphRight, graphBottom, graphFill);

        // Draw Horizontal Grid
        final int yGridCount = 5;
        for (int y = 1; y < yGridCount; ++y) {
            // Draws lines at 1/5 to 4/5 of the graph height; with graphBottom at 200 they fall at
            // 40, 80, 120 and 160.
            float gridHeight = graphTop + (graphBottom - graphTop) / yGridCount * y;
            canvas.drawLine(graphLeft + graphLeftMargin, gridHeight, graphRight, gridHeight, gridLine);
        }

        // Draw Path

        final int inclineCount = m_elevations.size();
        // Each pair of adjacent elevations gets one step; with fewer than two samples the loop
        // draws no steps.
        float gridWidth = (graphRight - graphLeft - graphLeftMargin) / (float)(inclineCount - 1);
        float lastX = graphLeft + graphLeftMargin;
        float lastY = graphBottom;
        for (int i = 0; i < inclineCount - 1; ++i) {
            float x = graphLeft + graphLeftMargin + gridWidth * (i + 1);
            double v1 = m_elevations.get(i);
            double v2 = m_elevations.get(i + 1);
            // The rise is divided by the segment length in metres: 2 km with 5 samples gives 500 m
            // segments, so a 10 m rise gives 0.02.
            double incline = (v2 - v1) / (m_distance * 1000 / (inclineCount - 1));
            float y;

            MachineType machine = RunOnEarth.getInstance().getMachine();
            if (machine.isBike()) {
                Log.e("skchen", "Bike");
                byte speedLevel = LevelConverter.toSpeedLevel(incline);
                // Bike and elliptical levels are scaled against 24 and the other machines against
                // 10. For example, level 12 with a 200 px graph puts y at 100.
                y = (float) (graphTop + (graphBottom - graphTop) * (1.0 - (float)speedLevel / 24f));
            } else if (machine.isElliptical()) {
                Log.e("skchen", "Elliptical");
                byte speedLevel = LevelConverter.toSpeedLevelAlt(incline);
                y = (float) (graphTop + (graphBottom - graphTop) * (1.0 - (float)speedLevel / 24f));
            } else {
                Log.e("skchen", "Treadmill");
                byte resistanceLevel = LevelConverter.toResistanceLevel(incline);
                y = (float) (graphTop + (graphBottom - graphTop) * (1.0 - (float)resistanceLevel / 10f));
            }

            // A vertical riser from the previous level and then a horizontal run to the next x
            // form the step; the path starts at the bottom-left corner.
            canvas.drawLine(lastX, lastY, lastX, y, graphPath);
            canvas.drawLine(lastX, y, x, y, graphPath);
            lastX = x;
            lastY = y;
        }
        // Drops the last step back to the baseline to close the shape.
        canvas.drawLine(lastX, lastY, lastX, graphBottom, graphPath);


        // Draw Y-Axis
        float inclineSpace = (graphBottom - graphTop)  / yGridCount;
        // The labels run from 0 to 100 percent in steps of 20. The integer expression (100 - i) /
        // 20 picks grid row 5 down to 0, and +10 shifts each baseline just below its line.
        for (int i = 0; i <= 100; i+=20) {
            canvas.drawText(String.format(Locale.getDefault(), "%3d%%", i), graphLeft,
                    graphTop + 10 + inclineSpace * ((100 - i)/20),
                    textPaint);
        }

        // Draw X-Axis
        float distanceSpace = (graphRight - graphLeft - graphLeftMargin - 40) / xGridCount;
        for (int i = 0; i <= xGridCount; ++i) {
            // The baseline works out to the full canvas height, the bottom edge.
            canvas.drawText(
                    String.format(Locale.getDefault(), "%.1f %s", distance * i, metricUnit),
                    graphLeft + graphLeftMargin + distanceSpace * i,
                    graphBottom + height - graphBottom,
                    textPaint);
        }
    }
}
