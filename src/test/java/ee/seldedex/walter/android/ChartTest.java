/*
 * Charts three weight records through the dashboard's chart screens and checks the series, the
 * drawn picture and paging away from the data. The user is registered with metric off, so the
 * kilogram records are expected back in pounds. NATIVE graphics mode makes Robolectric draw real
 * pixels, so the saved bitmap can be scanned for the series colour. The last steps page back to an
 * empty period and rebuild the activity from its saved state, as a rotation would.
 */
package ee.seldedex.walter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import ee.seldedex.walter.domain.User;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest extends AppTestCase {

    @Test
    public void aWeeksWeightRecordsAreChartedInThePreferredUnit() throws Exception {
        User user = registerUser(false);
        Calendar time = new GregorianCalendar();
        time.set(Calendar.HOUR_OF_DAY, 0);
        // With the hour at 0 and minutes 5*(i+1), the records fall at 0:05, 0:10 and 0:15 today,
        // so all three sit in one chart period.
        String[] kilos = { "70", "71", "72" };
        for (int i = 0; i < kilos.length; i++) {
            time.set(Calendar.MINUTE, 5 * (i + 1));
            db().getRecordDao().create(HistoryTest.weight(user, "w" + i, time, kilos[i]));
        }

        Activity dashboard = start(DashboardActivity.class);
        dashboard.findViewById(R.id.charts).performClick();
        ChartsActivity charts = follow(dashboard);
        // Charts opens a list of record types. Picking Weight and returning the result hands that
        // choice back to charts, which then starts the chart view.
        ListActivity types = follow(charts);
        clickRow(types.getListView(), "Weight");
        returnResult(charts, types);
        ChartViewActivity chartView = follow(charts);
        final ViewGroup chart = (ViewGroup) chartView.findViewById(R.id.chart);
        // The chart is added on another thread, so the test waits until it appears as the
        // container's only child.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chart.getChildCount() == 1;
            }
        });

        GraphicalView view = (GraphicalView) chart.getChildAt(0);
        assertEquals(1, view.getDataset().getSeriesCount());
        TimeSeries series = view.getDataset().getSeriesAt(0);
        assertEquals("Weight lb", series.getTitle());
        assertEquals(3, series.getItemCount());
        // 70 kg × 2.20462 ≈ 154.32 lb and 72 kg ≈ 158.73 lb, each checked to within 0.01.
        assertEquals(154.32, series.getMinY(), 0.01);
        assertEquals(158.73, series.getMaxY(), 0.01);

        Bitmap picture = Start.writePng(chartView, new File("target/chart.png"));
        int lineColour = app.getResources().getColor(R.color.series_1);
        int lineDots = 0;
        for (int x = 0; x < picture.getWidth(); x++) {
            for (int y = 0; y < picture.getHeight(); y++) {
                lineDots += picture.getPixel(x, y) == lineColour ? 1 : 0;
            }
        }
        // Only pixels exactly in the first series colour are counted. More than 50 shows that a
        // line was drawn, not just the axes.
        assertTrue(lineDots > 50);

        // Paging back leads to a period with no records, so the wait holds until the chart view is
        // removed.
        shadowOf(chartView).clickMenuItem(R.id.option_back);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return chart.getChildCount() == 0;
            }
        });
        android.os.Bundle rotated = new android.os.Bundle();
        chartView.onSaveInstanceState(rotated);
        // Rebuilding from the saved bundle, as after a rotation, must keep the empty period
        // instead of going back to the one with data.
        chartView = org.robolectric.Robolectric.buildActivity(ChartViewActivity.class, chartView.getIntent()).setup(rotated).get();
        assertEquals(0, ((ViewGroup) chartView.findViewById(R.id.chart)).getChildCount());
    }
}
