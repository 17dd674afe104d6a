// Stand-in for MPAndroidChart (not served; a renderer): a line chart that keeps its data and
// axis settings and draws nothing. A tap, or highlightValue, reports the entry nearest to that x to
// the value-selected listener.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private volatile LineData data;
    private OnChartValueSelectedListener listener;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        data = null;
    }

    /**
     * dataSetIndex only labels the Highlight; MPAndroidChart picks the data set by it and selects
     * nothing when the index is out of range.
     */
    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        LineData current = data;
        if (current == null)
            return;
        List<Entry> entries = current.getDataSet().getValues();
        Entry nearest = null;
        for (Entry e : entries)
            if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x))
                nearest = e;
        if (callListener && listener != null) {
            if (nearest == null)
                listener.onNothingSelected();
            else
                listener.onValueSelected(nearest, new Highlight(nearest.getX(), nearest.getY(), dataSetIndex));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LineData current = data;
        if (event.getAction() != MotionEvent.ACTION_UP || current == null || getWidth() == 0)
            return true;
        float min = current.getDataSet().getXMin(), max = current.getDataSet().getXMax();
        // Touch x maps linearly over the whole view width; MPAndroidChart maps through the chart's
        // content area, excluding offsets.
        highlightValue(min + (max - min) * event.getX() / getWidth(), 0, true);
        return true;
    }
}
