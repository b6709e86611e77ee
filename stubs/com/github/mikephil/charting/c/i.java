/* Part of the chart replacement (see charts.HorizontalBarChart): a value axis with its range. */
package com.github.mikephil.charting.c;

public class i extends a {
    public float minimum = 0f;
    public float maximum = 100f;

    /** Sets the axis minimum. */
    public void b(float min) {
        minimum = min;
    }

    /** Sets the axis maximum. */
    public void c(float max) {
        maximum = max;
    }
}
