/*
 * Small working replacement for the chart library's horizontal bar chart, which no registry
 * here serves. It draws what it is given: one bar per
 * entry, in row x (x = 0 at the bottom), as long as y on the left axis from its minimum to its
 * maximum, in the data set's colour at that entry's index, each row named by the x axis'
 * formatter, with the description text below. The package's other classes are its parts.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class HorizontalBarChart extends View {
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    /** Rows always share the chart's height, so the bars always fit. */
    public void setFitBars(boolean fit) {
    }

    /** This chart does not zoom. */
    public void setScaleXEnabled(boolean enabled) {
    }

    /** This chart does not zoom. */
    public void setScaleYEnabled(boolean enabled) {
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public BarData getData() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 4 * getResources().getDisplayMetrics().density;
        paint.setTextSize(3 * pad);
        float bottom = getHeight() - pad;
        if (description.text != null) {
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.text, getWidth() - pad, bottom, paint);
            bottom -= paint.getTextSize() + pad;
        }
        if (data == null || data.dataSet.entries.isEmpty()) {
            return;
        }
        BarDataSet set = data.dataSet;
        if (legend.enabled && set.label != null) {
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(set.label, pad, getHeight() - pad, paint);
        }
        List<BarEntry> entries = set.entries;
        int rows = 0;
        float labelWidth = 0;
        for (BarEntry entry : entries) {
            rows = Math.max(rows, (int) entry.x + 1);
        }
        for (BarEntry entry : entries) {
            labelWidth = Math.max(labelWidth, paint.measureText(xAxis.label(entry.x, rows)));
        }
        float left = labelWidth + 2 * pad;
        float right = getWidth() - pad;
        float rowHeight = (bottom - pad) / rows;
        float range = axisLeft.maximum - axisLeft.minimum;
        for (int index = 0; index < entries.size(); index++) {
            BarEntry entry = entries.get(index);
            float centre = pad + (rows - 1 - (int) entry.x + 0.5f) * rowHeight;
            float half = data.barWidth * rowHeight / 2;
            float share = Math.max(0f, Math.min(1f, (entry.y - axisLeft.minimum) / range));
            paint.setColor(set.colors[index % set.colors.length]);
            paint.setAlpha(set.alpha);
            canvas.drawRect(left, centre - half, left + share * (right - left), centre + half, paint);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            float baseline = centre + paint.getTextSize() / 3;
            canvas.drawText(xAxis.label(entry.x, rows), left - pad, baseline, paint);
            if (data.drawValues) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(String.valueOf(entry.y), left + share * (right - left) + pad, baseline, paint);
            }
        }
    }
}
