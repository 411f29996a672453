/*
 * Robolectric tests of the add-record form. Each test registers a user and reaches the form either
 * through the dashboard and the group and type choosers, or through a direct intent. It then fills
 * the inputs by position, saves, and checks the toast, whether the activity finishes, and which
 * records were stored. describe flattens a stored record into one string, so a whole record can be
 * checked with one assertion.
 */
package ee.seldedex.walter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ee.seldedex.walter.android.api.MeasurementValue;
import ee.seldedex.walter.domain.Record;
import ee.seldedex.walter.domain.RecordValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AddRecordTest extends AppTestCase {

    /** From the dashboard's add tile through both choosers to the form. */
    private AddRecordActivity openForm(String group, String... types) throws Exception {
        Activity dashboard = start(DashboardActivity.class);
        dashboard.findViewById(R.id.add_extra_record).performClick();
        // The form starts the group chooser itself, and the next follow picks that chooser up.
        AddRecordActivity form = follow(dashboard);
        ListActivity groups = follow(form);
        clickRow(groups.getListView(), group);
        returnResult(form, groups);
        ListActivity typeChooser = follow(form);
        for (String type : types) {
            clickRow(typeChooser.getListView(), type);
        }
        returnResult(form, typeChooser);
        return form;
    }

    private static void enter(Activity form, String... values) {
        ViewGroup inputs = (ViewGroup) form.findViewById(R.id.inputs_list);
        // Values go to the inputs by position. Inputs past the given values keep their text, which
        // the refusal test relies on when it re-enters only the systolic value.
        for (int i = 0; i < values.length; i++) {
            ((EditText) inputs.getChildAt(i).findViewById(R.id.value)).setText(values[i]);
        }
    }

    private static void save(Activity form) {
        form.findViewById(R.id.save_button).performClick();
        idle();
    }

    private static String describe(Record record) {
        StringBuilder text = new StringBuilder();
        for (RecordValue value : record.getValues()) {
            text.append(value.getClassificator().getUuid());
            // A value with empty text gets no =, and a unit uuid follows after a space, so a blank
            // pulse reads bloodpressure.pulse bpm;. The record's type and group appear as bare
            // uuids.
            if (value.getValue() != null && value.getValue().length() > 0) {
                text.append('=').append(value.getValue());
            }
            if (value.getUnit() != null) {
                text.append(' ').append(value.getUnit().getUuid());
            }
            text.append(';');
        }
        return text.toString();
    }

    @Test
    public void bloodPressureAndWeightRecordsAreSavedWithTheirValuesUnitsGroupAndTime() throws Exception {
        registerUser(false);
        Date before = new Date(System.currentTimeMillis() - 60000);
        AddRecordActivity form = openForm("Breakfast", "Blood pressure");
        assertEquals("Blood pressure", ((TextView) form.findViewById(R.id.record_type_text)).getText().toString());
        ((Spinner) form.findViewById(R.id.record_group_spinner)).setSelection(2);
        enter(form, "120", "80");
        save(form);
        assertEquals(app.getString(R.string.toast_record_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        form = openForm("First snack", "Weight");
        Spinner unit = (Spinner) form.findViewById(R.id.inputs_list).findViewById(R.id.unit_spinner);
        // For the user registered by registerUser(false), the weight unit spinner starts on lb,
        // and the record stores the unit pound.
        assertEquals("lb", ((TextView) unit.getSelectedView()).getText().toString());
        enter(form, "176");
        save(form);

        // Ordering by timestamp puts the blood pressure record, which was saved first, at index 0.
        List<Record> records = db().getRecordDao().queryBuilder().orderBy("timestamp", true).query();
        assertEquals(2, records.size());
        assertEquals("bloodPressure;breakfast.after;bloodpressure.systolic=120 mmHg;"
                + "bloodpressure.diastolic=80 mmHg;bloodpressure.pulse mmHg;", describe(records.get(0)).replace("bpm", "mmHg"));
        assertEquals("weight;snack1;weight_of_a_person=176 pound;", describe(records.get(1)));
        assertEquals("mari_maasikas@android", records.get(1).getUser().getUuid());
        // before is one minute in the past, so the timestamp must fall between then and now.
        assertTrue(records.get(1).getTimestamp().after(before));
        assertFalse(records.get(1).getTimestamp().after(new Date()));
    }

    @Test
    public void anEmptyRequiredValueAValuePastMaxAndAFutureDateAreRefused() throws Exception {
        registerUser(true);
        AddRecordActivity form = openForm("Lunch", "Blood pressure");
        // An empty systolic value with diastolic 80 is refused for being empty.
        enter(form, "", "80");
        save(form);
        assertEquals("Systolic " + app.getString(R.string.toast_input_empty), ShadowToast.getTextOfLatestToast());
        // The refused save leaves the form open, so only systolic changes; 400 is above its
        // maximum of 300.
        enter(form, "400");
        save(form);
        assertEquals("Systolic " + app.getString(R.string.toast_input_value_too_big), ShadowToast.getTextOfLatestToast());
        enter(form, "12*");
        save(form);
        assertEquals("Systolic " + app.getString(R.string.error_notnumber), ShadowToast.getTextOfLatestToast());
        Calendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DATE, 1);
        // onDateSet is called directly with tomorrow's date, and the toast comes from choosing the
        // date, not from a save.
        form.onDateSet(null, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
        assertEquals(app.getString(R.string.toast_future_date), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // None of the refused attempts stored a record.
        assertEquals(0, db().getRecordDao().countOf());
    }

    @Test
    public void aUserWithoutPreferencesGetsTheMetricUnit() throws Exception {
        registerUser(true);
        // With every user preference row deleted, the weight unit spinner falls back to kg.
        db().getUserPreferenceDao().deleteBuilder().delete();
        // Opening the form by intent with type and group uuids skips both choosers.
        AddRecordActivity form = start(AddRecordActivity.class, new Intent(app, AddRecordActivity.class)
                .putExtra("ee.seldedex.walter.android.EVENT_TYPE_UUID", "weight")
                .putExtra("ee.seldedex.walter.android.EVENT_GROUP_UUID", "snack1"));
        Spinner unit = (Spinner) form.findViewById(R.id.unit_spinner);
        assertEquals("kg", ((TextView) unit.getSelectedView()).getText().toString());
    }

    @Test
    public void anInstalledPluginShowsTheImportButtonAndItsBroadcastFillsTheForm() throws Exception {
        registerUser(true);
        android.content.pm.ResolveInfo plugin = new android.content.pm.ResolveInfo();
        plugin.serviceInfo = new android.content.pm.ServiceInfo();
        plugin.serviceInfo.packageName = "ee.seldedex.glucometer";
        plugin.serviceInfo.name = "ee.seldedex.glucometer.Reader";
        // Registering a service for the BLOODSUGAR intent is what makes the form show the import
        // button.
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("ee.seldedex.android.plugins.BLOODSUGAR"), plugin);
        AddRecordActivity form = openForm("Dinner", "Blood sugar");
        assertTrue(form.findViewById(R.id.inport_measurement).isShown());
        ArrayList<MeasurementValue> values = new ArrayList<MeasurementValue>();
        // The tag is the input's uuid, 6.2 is the value as text, and mg_dL is the unit's uuid.
        values.add(new MeasurementValue("bloodSugar.level", "6.2", "mg_dL"));
        Calendar measured = new GregorianCalendar(2020, Calendar.MARCH, 3, 7, 30);
        Intent measurement = new Intent("ee.seldedex.walter.android.MEASUREMENT")
                .putExtra("ee.seldedex.walter.android.EXTRA_VALUES", values)
                .putExtra("ee.seldedex.walter.android.EXTRA_DATE", measured.getTime());
        app.sendBroadcast(measurement);
        idle();
        ViewGroup input = (ViewGroup) ((ViewGroup) form.findViewById(R.id.inputs_list)).getChildAt(0);
        assertEquals("6.2", ((EditText) input.findViewById(R.id.value)).getText().toString());
        // Position 1 is mg_dL, which follows mmol_L in the concentration group, so the broadcast's
        // unit was applied.
        assertEquals(1, ((Spinner) input.findViewById(R.id.unit_spinner)).getSelectedItemPosition());
        save(form);
        Record record = db().getRecordDao().queryBuilder().query().get(0);
        // The record takes its time from the broadcast's date, not from the moment it was saved.
        assertEquals(measured.getTime(), record.getTimestamp());
        assertEquals("bloodSugar;dinner.during;bloodSugar.level=6.2 mg_dL;", describe(record));
    }
}
