/* Part of the chart replacement (see charts.HorizontalBarChart): the bars with their colours and label. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet {
    public final List<BarEntry> entries;
    public String label;
    public int[] colors = {Color.GRAY};
    public int alpha = 255;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** Sets the colours, one per entry, and their alpha. */
    public void setColors(int[] colors, int alpha) {
        this.colors = colors;
        this.alpha = alpha;
    }
}
