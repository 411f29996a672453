/*
 * Home-screen widget provider whose only job is to ask the reminder service to redraw the widget
 * whenever the system requests an update.
 */
package ee.seldedex.walter.android.remind;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class ReminderWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The passed widget ids are ignored: the service redraws every instance of this widget
        // through a single ComponentName.
        Intent intent = new Intent(context, RemindersService.class);
        intent.setAction(RemindersService.ACTION_UPDATE_WIDGET);
        context.startService(intent);
    }
}
