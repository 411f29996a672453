/*
 * Builds one table row per Input definition, each with a label and a text field, and for number
 * inputs a unit label or unit spinner, and later reads what the user entered back out of those
 * rows. Each row is tagged with its Input, and every reader (getValues, validateInput and the
 * restore methods) recovers the definition from that tag and finds its widgets by the shared ids
 * value, label and unit_spinner. setUserPrefs should be called before setInputs, because preferred
 * units are only looked up while rows are built. getInputValuesMap/getInputUnitsMap and
 * restoreInputValues/restoreInputUnits form pairs keyed by input uuid, so that text and unit
 * choices can be saved and put back into rows rebuilt from the same inputs.
 */
package ee.seldedex.walter.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import ee.seldedex.walter.android.adapter.UnitsAdapter;
import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.domain.RecordValue;
import ee.seldedex.walter.domain.Term;
import ee.seldedex.walter.domain.UserPreference;
import ee.seldedex.walter.tags.Input;
import ee.seldedex.walter.tags.InputType;
import ee.seldedex.walter.tags.Unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.util.Ln;

/**
 * Table layout with no rows - inputs are added as children.
 */
public class InputsView extends TableLayout {
  
  /**
   * Only read while setInputs builds number inputs that have two or more units, to choose the
   * starting unit; changing it later does not touch rows already built.
   */
  private UserPreference userPrefs;

  public InputsView(Context context) {
    super(context);
  }

  public InputsView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }
  
  public void setUserPrefs(UserPreference userPrefs) {
    this.userPrefs = userPrefs;
  }
  
  /**
   * Sets inputs to present.
   */
  public void setInputs(List<Input> inputs) {
    // Old rows are removed first, so each call replaces the whole set rather than appending.
    removeAllViews();
    for (Input input : inputs) {
      View inputView = createInputView(input);
      // This tag is how every other method maps a row back to its definition; the casts in
      // getValue, validateInput and the restore methods rely on it.
      inputView.setTag(input);
      addView(inputView);
    }
  }

  /**
   * Creates appropriate input layout.
   */
  private View createInputView(Input input) {
    View inputView;
    // Only NUMBER inputs get unit widgets; every other type, TEXTAREA included, uses the plain
    // text layout.
    if (InputType.NUMBER.equals(input.getInputtype())) {
      inputView = inflate(getContext(), R.layout.input_number, null);
      Spinner unitSpinner = (Spinner) inputView.findViewById(R.id.unit_spinner);
      TextView unitText = (TextView) inputView.findViewById(R.id.unit_text);
      
      if (input.getUnits() != null) {
        // With a single unit the row shows a fixed label and hides the spinner; getValue later
        // takes the same get(0) unit instead of reading the label.
        if (input.getUnits().size() < 2) {
          Unit unit = input.getUnits().get(0);
          unitText.setText(ResourceUtils.getName(getContext(), unit));
          unitText.setTag(unit);
          unitText.setVisibility(VISIBLE);
          unitSpinner.setVisibility(GONE);
        } else {
          // The starting unit is chosen in this order: the user's saved unit for the input's unit
          // group, then the default metric unit, or the imperial one only when prefs exist and are
          // not metric. Example: with userPrefs null the metric default is used.
          String prefUnitUuid;

          if (input.getUnitGroup() == null) {
            Ln.w(input.getUuid() + " unit group is null");
          }
          //get from prefs
          if (userPrefs != null && userPrefs.getUnits() != null  &&
              input.getUnitGroup() != null &&
              userPrefs.getUnits().containsKey(input.getUnitGroup().getUuid())) {
            prefUnitUuid = userPrefs.getUnits().get(input.getUnitGroup().getUuid());
          } else
            if (userPrefs == null || userPrefs.isMetricSystem()) {
              prefUnitUuid = input.getDefaultMetricUnit();
            } else {
              prefUnitUuid = input.getDefaultImperialUnit();
            }
          
          UnitsAdapter unitsAdapter =
              new UnitsAdapter(getContext(), android.R.layout.simple_spinner_item, 
                  android.R.layout.simple_spinner_dropdown_item);
          unitsAdapter.setCollection(input.getUnits());
          unitSpinner.setAdapter(unitsAdapter);
          //set selection, needs to be set after adapter because when called before no items are loaded
          if (prefUnitUuid != null)
          {
            // If no uuid matches, the spinner stays on position 0; the loop does not stop at a
            // match, so the last matching index is the one selected.
            for (int i = 0; i < input.getUnits().size(); i++) {
              if (input.getUnits().get(i).getUuid().equals(prefUnitUuid)) {
                unitSpinner.setSelection(i);
              }
            }
          }
          unitText.setVisibility(GONE);
          unitSpinner.setVisibility(VISIBLE);
        }
      }
      EditText editText = (EditText) inputView.findViewById(R.id.value);
      // Shows a phone-style keypad with the decimal flag; the text is still checked by
      // Double.parseDouble in validateInput, which rejects anything that does not parse.
      editText.setInputType(android.text.InputType.TYPE_CLASS_PHONE | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
    } else {
      inputView = inflate(getContext(), R.layout.input_text, null);
      if (InputType.TEXTAREA.equals(input.getInputtype())) {
        EditText editText = (EditText) inputView.findViewById(R.id.value);
        editText.setLines(4);
      }
    }
    // Both layouts share the label and value ids, so the rest of the class can treat every row the
    // same way regardless of type.
    TextView label = (TextView) inputView.findViewById(R.id.label);
    label.setText(ResourceUtils.getName(getContext(), input));
    return inputView;
  }

  /**
   * Returns list of record values entered in views.
   */
  public List<RecordValue> getValues() {
    // Yields one RecordValue per row, in row order; an empty field still produces a value holding
    // the empty string.
    List<RecordValue> values = new ArrayList<RecordValue>();
    
    for (int i = 0; i < getChildCount(); i++) {
      View inputView = getChildAt(i);
      RecordValue value = getValue(inputView);
      if (value != null) {
        values.add(value);
      }
    }
    
    return values;
  }

  /**
   * Returns entered value of input as RecordValue instance.
   */
  private RecordValue getValue(View inputView) {
    Input input = (Input) inputView.getTag();
    EditText valueTextBox = (EditText) inputView.findViewById(R.id.value);
    // The text is stored raw and unparsed, and the unit is set only for number inputs that have
    // units, so text rows leave it null, which getInputUnitsMap depends on.
    RecordValue value = new RecordValue();
    value.setClassificator(input);
    value.setValue(valueTextBox.getText().toString());
    if (InputType.NUMBER.equals(input.getInputtype())) {      
      if (input.getUnits() != null) {
        if(input.getUnits().size() < 2) {
          value.setUnit(input.getUnits().get(0));
        } else {
          Spinner spinner = (Spinner) inputView.findViewById(R.id.unit_spinner);
          Unit unit = (Unit)spinner.getSelectedItem();
          value.setUnit(unit);
        }
      }
    }
    return value;
  }
  
  /**
   * Stops at the first failing row, so each call shows at most one toast and one shake.
   */
  public boolean validate() {
    for (int i = 0; i < getChildCount(); i++) {
      if (!validateInput(getChildAt(i))) {
        return false;
      }
    }
    return true;
  }

  private boolean validateInput(View inputView) {
    Input input = (Input) inputView.getTag();
    EditText valueView = (EditText) inputView.findViewById(R.id.value);
    String value = valueView.getText().toString();
    
    //check if input is required and not empty
    if (input.isRequired() && TextUtils.isEmpty(value)) {
      showMessages(input, R.string.toast_input_empty);
        doShakeAnimation(inputView);
        return false;
    } 
      
    //check that a numeric value lies within the input's bounds
    if (InputType.NUMBER.equals(input.getInputtype())) {
      // Example: with min 5, the text "4.5" parses to 4.5, which is below 5, so the too-small
      // message is shown; " 7 " is trimmed and parses to 7.
      try {
        // Empty text throws and is accepted here; required-empty is caught above.
        double d = Double.parseDouble(value.trim());
        // Bounds are whole numbers (Integer), so intValue keeps them as they are.
        if (input.getMin() != null && d < input.getMin().intValue()) {
          showMessages(input, R.string.toast_input_value_too_small);
          doShakeAnimation(inputView);
          return false;
        }
        // Both bounds are inclusive: a value equal to min or max passes.
        if (input.getMax() != null && d > input.getMax().intValue()) {
          showMessages(input, R.string.toast_input_value_too_big);
          doShakeAnimation(inputView);
          return false;
        }
      } catch (NumberFormatException e) {
        //not a number? refuse it, unless it is empty
        if (!TextUtils.isEmpty(value.trim())) {
          // Example: "12a" fails to parse and is refused here, while blank text on an optional
          // input falls through and is accepted.
          showMessages(input, R.string.error_notnumber);
          doShakeAnimation(inputView);
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Shakes input view for a short while
   */
  private void doShakeAnimation(View view) {
    // The shake animation is loaded fresh on each call and runs on the whole row, not only the
    // text field.
    Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
    view.startAnimation(shake);
  }
  
  private void showMessages(Input input, int msgRes) {
    // The toast reads as the input's display name, a space, then the message text, so the user can
    // tell which field failed.
    String msg = ResourceUtils.getName(getContext(), input) + " " + getResources().getString(msgRes);
    Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
  }
  
  /**
   * Creates map from current input views and returns them as maps where key is
   * the uuid of the input, and value is what user entered in.
   */
  protected HashMap<String, String> getInputValuesMap() {
    // Keys are input uuids; if two rows shared a uuid, the later row's text would overwrite the
    // earlier one.
    HashMap<String, String> values = new HashMap<String, String>();
    for (RecordValue value : getValues()) {
      values.put(value.getClassificator().getUuid(), value.getValue());
    }
    return values;
  }
  
  /**
   * Restores values of input views from map previously created with 
   * getInputValuesMap.
   */
  protected void restoreInputValues(HashMap<String, String> inputValues) {
    // Rows whose uuid is missing from the map keep their current text; the map only lines up with
    // rows built from the same inputs.
    for (int i = 0; i < getChildCount(); i++) {
      View inputView = getChildAt(i);
      EditText value = (EditText) inputView.findViewById(R.id.value);
      Input input = (Input) inputView.getTag();
      
      String mapValue = inputValues.get(input.getUuid());
      if (mapValue != null) {
        value.setText(mapValue);
      }
    }
  }
  
  /**
   * Create map from current user's selected units
   */
  protected HashMap<String, String> getInputUnitsMap() {
    HashMap<String, String> values = new HashMap<String, String>();
    for (RecordValue value : getValues()) {
      // inputs without units (e.g. text inputs) have nothing to store
      if (value.getUnit() != null) {
        // Keyed by input uuid, with the selected unit's uuid as the value, matching what
        // restoreInputUnits reads back.
        values.put(value.getClassificator().getUuid(), value.getUnit().getUuid());
      }
    }
    return values;
  }
  
  /**
   * Restores values of selected units for each input 
   */
  protected void restoreInputUnits(HashMap<String, String> userInputValues) {
    for (int i = 0; i < getChildCount(); i++) {
      View inputView = getChildAt(i);
      Input input = (Input) inputView.getTag();
        String unitUuid = userInputValues.get(input.getUuid());
        // Only inputs with more than one unit have a visible spinner, so single-unit rows are
        // skipped; unlike the loop in createInputView, this one stops at the first match.
        if (unitUuid != null && input.getUnits() != null && input.getUnits().size() > 1) {
          Spinner spinner = (Spinner) inputView.findViewById(R.id.unit_spinner);
          for (int j = 0; j < input.getUnits().size(); j++) {
            if (unitUuid.equals(input.getUnits().get(j).getUuid())) {
              spinner.setSelection(j);
              break;
            }
          }
        }
    }  
  }
  
}
