/* Part of the chart replacement (see charts.HorizontalBarChart): names a row of the chart by its x. */
package com.github.mikephil.charting.e;

public interface c {
    String a(float value, com.github.mikephil.charting.c.a axis);
}
