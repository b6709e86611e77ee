/* Part of the chart replacement (see charts.HorizontalBarChart): the description text. */
package com.github.mikephil.charting.c;

public class c {
    public String text;

    public void a(String text) {
        this.text = text;
    }
}
