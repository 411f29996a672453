/*
 * Small replacement of AChartEngine's point styles (library not served): the one style the app
 * uses.
 */
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
