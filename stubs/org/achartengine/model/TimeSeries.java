/*
 * Small replacement of AChartEngine's time series (library not served): dated values and their
 * ranges.
 */
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Unlike AChartEngine's TimeSeries, which extends XYSeries, this stub extends nothing; it keeps
 * points in add order, as millisecond times, with running x and y bounds.
 */
public class TimeSeries implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String title;
    private final List<double[]> points = new ArrayList<double[]>();
    private double minX = Double.MAX_VALUE;
    private double maxX = -Double.MAX_VALUE;
    private double minY = Double.MAX_VALUE;
    private double maxY = -Double.MAX_VALUE;

    public TimeSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void add(Date x, double y) {
        double time = x.getTime();
        points.add(new double[] { time, y });
        minX = Math.min(minX, time);
        maxX = Math.max(maxX, time);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxY() {
        return maxY;
    }
}
