/* Part of the chart replacement (see charts.HorizontalBarChart): the axis of the rows and their names. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class XAxis extends AxisBase {
    private float granularity = 1f;
    private int labelCount = 6;
    private IAxisValueFormatter formatter;

    /** Sets the smallest step between two named rows. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    /** Sets how many rows are named at most. */
    public void setLabelCount(int count) {
        labelCount = count;
    }

    /** The name of row x among rows, or "" where the label count and granularity skip it. */
    public String label(float x, int rows) {
        int step = (int) Math.max(Math.max(granularity, 1f), Math.ceil(rows / (double) Math.max(labelCount, 1)));
        if ((int) x % step != 0) {
            return "";
        }
        return formatter == null ? String.valueOf((int) x) : formatter.getFormattedValue(x, this);
    }
}
