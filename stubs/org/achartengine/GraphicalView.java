/*
 * Small replacement of AChartEngine's chart view (library not served): draws the title, axes,
 * grid, time labels and each series as a line of its colour, scaled to the renderer's ranges.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Touch does nothing in this stub, unlike AChartEngine's GraphicalView, which can pan and zoom the
 * chart on touch.
 */
public class GraphicalView extends View {

    private static final int X_LABELS = 4;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final SimpleDateFormat format;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * This stub builds the view from the dataset, renderer and date format; AChartEngine's public
     * constructor instead takes a Context and an AbstractChart.
     */
    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer,
            String format) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.format = new SimpleDateFormat(format);
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(renderer.getBackgroundColor());
        float text = renderer.getLabelsTextSize();
        float left = text * 4, top = renderer.getChartTitleTextSize() * 2;
        float right = getWidth() - text, bottom = getHeight() - text * 2;

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(renderer.getChartTitleTextSize());
        paint.setColor(renderer.getLabelsColor());
        canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, top / 2 + text / 2, paint);

        double minX = renderer.getXAxisMin(), maxX = renderer.getXAxisMax();
        double minY = renderer.getYAxisMin(), maxY = renderer.getYAxisMax();
        if (minX > maxX || minY > maxY) {
            return;
        }
        double spanX = Math.max(maxX - minX, 1), spanY = Math.max(maxY - minY, 1);

        paint.setTextSize(text);
        paint.setStrokeWidth(1);
        int yLabels = Math.max(renderer.getYLabels(), 1);
        for (int i = 0; i <= yLabels; i++) {
            float y = bottom - (bottom - top) * i / yLabels;
            paint.setColor(renderer.getAxesColor());
            if (renderer.isShowGrid()) {
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(renderer.getLabelsColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.format("%.1f", minY + spanY * i / yLabels), left - 4, y + text / 3, paint);
        }
        for (int i = 0; i <= X_LABELS; i++) {
            float x = left + (right - left) * i / X_LABELS;
            paint.setColor(renderer.getAxesColor());
            if (renderer.isShowGrid()) {
                canvas.drawLine(x, top, x, bottom, paint);
            }
            paint.setColor(renderer.getLabelsColor());
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(format.format(new Date((long) (minX + spanX * i / X_LABELS))), x, bottom + text * 1.5f, paint);
        }
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        paint.setStrokeWidth(3);
        paint.setTextSize(renderer.getChartValuesTextSize());
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            TimeSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
            paint.setColor(seriesRenderer.getColor());
            float lastX = 0, lastY = 0;
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (left + (right - left) * (series.getX(i) - minX) / spanX);
                float y = (float) (bottom - (bottom - top) * (series.getY(i) - minY) / spanY);
                if (i > 0) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                canvas.drawCircle(x, y, 4, paint);
                if (renderer.isDisplayChartValues()) {
                    canvas.drawText(String.valueOf(series.getY(i)), x, y - 8, paint);
                }
                lastX = x;
                lastY = y;
            }
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(renderer.getLegendTextSize());
            canvas.drawText(series.getTitle(), left + s * (right - left) / 2, getHeight() - 2, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(renderer.getChartValuesTextSize());
        }
    }
}
