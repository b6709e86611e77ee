/* Part of the chart replacement (see charts.HorizontalBarChart): one bar, its row x and its length y. */
package com.github.mikephil.charting.d;

public class c {
    public final float x;
    public final float y;

    public c(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
