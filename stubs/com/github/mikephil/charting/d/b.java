/* Part of the chart replacement (see charts.HorizontalBarChart): the bars with their colours and label. */
package com.github.mikephil.charting.d;

import android.graphics.Color;

import java.util.List;

public class b {
    public final List<c> entries;
    public String label;
    public int[] colors = {Color.GRAY};
    public int alpha = 255;

    public b(List<c> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /** Sets the label. */
    public void a(String label) {
        this.label = label;
    }

    /** Sets the colours, one per entry, and their alpha. */
    public void a(int[] colors, int alpha) {
        this.colors = colors;
        this.alpha = alpha;
    }
}
