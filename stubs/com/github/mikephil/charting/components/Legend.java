/* Part of the chart replacement (see charts.HorizontalBarChart): the legend, the data set's label. */
package com.github.mikephil.charting.components;

public class Legend {
    public boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
