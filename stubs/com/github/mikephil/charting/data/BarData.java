/* Part of the chart replacement (see charts.HorizontalBarChart): the data set with its bar settings. */
package com.github.mikephil.charting.data;

public class BarData {
    public final BarDataSet dataSet;
    public float barWidth = 0.85f;
    public boolean drawValues = true;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** Sets the bar width as a share of its row. */
    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /** Draws each bar's value beside it or not. */
    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }
}
