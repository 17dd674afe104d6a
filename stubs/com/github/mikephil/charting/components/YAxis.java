// Stand-in for MPAndroidChart (not served; a renderer): a y axis's settings.
package com.github.mikephil.charting.components;

public class YAxis {
    boolean startAtZero = true, enabled = true;

    public void setStartAtZero(boolean startAtZero) {
        this.startAtZero = startAtZero;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
