/* Part of the chart replacement (see charts.HorizontalBarChart): the data set with its bar settings. */
package com.github.mikephil.charting.d;

public class a {
    public final b dataSet;
    public float barWidth = 0.85f;
    public boolean drawValues = true;

    public a(b dataSet) {
        this.dataSet = dataSet;
    }

    /** Sets the bar width as a share of its row. */
    public void a(float barWidth) {
        this.barWidth = barWidth;
    }

    /** Draws each bar's value beside it or not. */
    public void a(boolean drawValues) {
        this.drawValues = drawValues;
    }
}
