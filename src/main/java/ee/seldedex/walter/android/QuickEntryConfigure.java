/*
 * Configures a quick-entry home-screen widget: it reads the widget id from the launching intent,
 * has the user pick a record type in ChooseTypeActivity, and saves that type's uuid and display
 * name in shared preferences under keys that include the widget id. It then asks QuickEntryUpdater
 * to refresh that widget and returns RESULT_OK. Every other path returns RESULT_CANCELED with the
 * widget id attached.
 */
package ee.seldedex.walter.android;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.inject.Inject;

import ee.seldedex.walter.android.utils.Extras;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.tags.RecordType;

import roboguice.activity.RoboActivity;
import roboguice.util.Ln;

public class QuickEntryConfigure extends RoboActivity {
  
  private static final int REQUEST_CHOOSE_TYPE = 0;
  
  private int appWidgetId;
  
  @Inject
  private SharedPreferences prefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  protected void onStart() {
    super.onStart();        
    // A cancelled result is set first, so leaving at any point before a type is chosen reports
    // cancel for this widget.
    setConfigureResult(RESULT_CANCELED);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }
    // The field defaults to 0, which is the value of INVALID_APPWIDGET_ID, so missing extras also
    // lead here.
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      Ln.w("AppWidget id is invalid.");
      finish();
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // The chooser opens from onResume; its answer comes back through onActivityResult.
    startActivityForResult(new Intent(this, ChooseTypeActivity.class), REQUEST_CHOOSE_TYPE);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CHOOSE_TYPE && resultCode == RESULT_OK) {
      RecordType type = (RecordType) data.getSerializableExtra(Extras.EXTRA_RECORD_TYPE);
      if (type == null) {
        Ln.e("Record type extra is missing.");
        finish();
        return;
      }
      
      SharedPreferences.Editor editor = prefs.edit();
      // The keys are per widget; for example, widget id 12 stores "record_type_of_12" and
      // "widget_text_of_12".
      editor.putString("record_type_of_" + appWidgetId, type.getUuid());
      editor.putString("widget_text_of_" + appWidgetId,
          ResourceUtils.getName(this, type));
      // The values are committed before the update is requested, so that the updater service can
      // read them.
      editor.commit();    
      
      QuickEntryUpdater.requestUpdate(appWidgetId);
      startService(new Intent(this, QuickEntryUpdater.class));
      setConfigureResult(RESULT_OK);
      finish();
      return;
    }
    // A cancelled chooser or an unknown request code ends the configuration as cancelled.
    setConfigureResult(RESULT_CANCELED);
    finish();
  }
  
  private void setConfigureResult(int result) {
    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    setResult(result, resultValue);
  }

}
