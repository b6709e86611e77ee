/* Part of the chart replacement (see charts.HorizontalBarChart): the legend, the data set's label. */
package com.github.mikephil.charting.c;

public class e {
    public boolean enabled = true;

    /** Shows or hides the legend. */
    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}
