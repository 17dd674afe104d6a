// Stand-in for MPAndroidChart (not served; a renderer): the chart's description text.
package com.github.mikephil.charting.components;

public class Description {
    boolean enabled = true;
    String text = "";

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setText(String text) {
        this.text = text;
    }
}
