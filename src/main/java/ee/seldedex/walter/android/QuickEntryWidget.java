/*
 * Widget provider that passes every update to the QuickEntryUpdater service. When widgets are
 * removed, it deletes the per-widget preferences that their configuration stored.
 */
package ee.seldedex.walter.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Quick-entry widget: QuickEntryUpdater draws each one from the record type its configuration
 * stored.
 */
public class QuickEntryWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        QuickEntryUpdater.requestUpdate(appWidgetIds);
        context.startService(new Intent(context, QuickEntryUpdater.class));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Both keys end in the widget id, so for widget 7 they are record_type_of_7 and
        // widget_text_of_7.
        for (int appWidgetId : appWidgetIds) {
            editor.remove("record_type_of_" + appWidgetId);
            editor.remove("widget_text_of_" + appWidgetId);
        }
        // commit writes synchronously and returns once the removals are stored.
        editor.commit();
    }
}
