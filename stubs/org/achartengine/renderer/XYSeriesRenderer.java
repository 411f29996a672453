/*
 * Small replacement of AChartEngine's series renderer (library not served): how one series is
 * drawn.
 */
package org.achartengine.renderer;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Colour 0 and a null point style here; AChartEngine defaults to blue and POINT.
     */
    private int color;
    private PointStyle pointStyle;
    private boolean fillBelowLine;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public boolean isFillBelowLine() {
        return fillBelowLine;
    }

    public void setFillBelowLine(boolean fillBelowLine) {
        this.fillBelowLine = fillBelowLine;
    }
}
