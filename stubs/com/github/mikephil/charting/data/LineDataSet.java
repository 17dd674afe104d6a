// Stand-in for MPAndroidChart (not served; a renderer): a labelled series of points and how it is drawn.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {
    private final List<Entry> values;
    private final String label;
    boolean drawFilled, drawValues = true, drawCircles = true;
    int fillColor, color;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public List<Entry> getValues() {
        return values;
    }

    /**
     * Rescans the list on each call; MPAndroidChart returns bounds cached at construction or
     * recalculation, so it misses outside edits to the list.
     */
    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (Entry e : values)
            min = Math.min(min, e.getX());
        return min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (Entry e : values)
            max = Math.max(max, e.getX());
        return max;
    }

    public void setDrawFilled(boolean enabled) {
        drawFilled = enabled;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }
}
