/* Part of the chart replacement (see charts.HorizontalBarChart): names a row of the chart by its x. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
