/* Part of the chart replacement (see charts.HorizontalBarChart): the description text. */
package com.github.mikephil.charting.components;

public class Description {
    public String text;

    public void setText(String text) {
        this.text = text;
    }
}
