/* Part of the chart replacement (see charts.HorizontalBarChart): a value axis with its range. */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public float minimum = 0f;
    public float maximum = 100f;

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        maximum = max;
    }
}
