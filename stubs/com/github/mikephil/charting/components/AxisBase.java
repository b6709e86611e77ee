/* Part of the chart replacement (see charts.HorizontalBarChart): the base of its axes. */
package com.github.mikephil.charting.components;

public abstract class AxisBase {
}
