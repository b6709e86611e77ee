/* Part of the chart replacement (see charts.HorizontalBarChart): one bar, its row x and its length y. */
package com.github.mikephil.charting.data;

public class BarEntry {
    public final float x;
    public final float y;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
