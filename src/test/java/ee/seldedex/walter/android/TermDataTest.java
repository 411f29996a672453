/*
 * Checks the vocabulary TermFactoryManager supplies: the order of record groups and types, the
 * units each input offers, the names found in string resources, and sample unit conversions. The
 * second test walks every record type and input and asserts the rules the screens depend on. Each
 * assertion carries the term's uuid as its message, so a failure names the term.
 */
package ee.seldedex.walter.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ee.seldedex.walter.android.utils.ResourceUtils;
import ee.seldedex.walter.android.utils.UnitConverterUtil;
import ee.seldedex.walter.tags.Input;
import ee.seldedex.walter.tags.InputType;
import ee.seldedex.walter.tags.RecordGroup;
import ee.seldedex.walter.tags.RecordType;
import ee.seldedex.walter.tags.TermFactory;
import ee.seldedex.walter.tags.Unit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class TermDataTest extends AppTestCase {

    /**
     * List order is kept, so the toString comparisons below check order as well as members.
     */
    private static List<String> uuids(List<? extends ee.seldedex.walter.domain.Term> terms) {
        List<String> uuids = new ArrayList<String>();
        for (ee.seldedex.walter.domain.Term term : terms) {
            uuids.add(term.getUuid());
        }
        return uuids;
    }

    private boolean named(String uuid) {
        // getIdentifier returns 0 when no string resource has that name. A term counts as named
        // only when its uuid is a string resource key.
        return app.getResources().getIdentifier(uuid, "string", app.getPackageName()) != 0;
    }

    @Test
    public void theAppsVocabularyComesFromItsRawResources() throws Exception {
        TermFactory factory = TermFactoryManager.getTermFactory();
        assertEquals("[breakfast, lunch, dinner, snack1, snack2, snack3, sleep, otherTime]",
                uuids(factory.getParentRecordGroups()).toString());
        assertEquals("[breakfast.before, breakfast.during, breakfast.after]",
                uuids(factory.getChildRecordGroups("breakfast")).toString());

        RecordType bloodSugar = factory.getRecordType("bloodSugar");
        Input level = bloodSugar.getInputs().get(0);
        assertEquals("bloodSugar.level", level.getUuid());
        assertEquals("[mmol_L, mg_dL]", uuids(level.getUnits()).toString());
        // equals must return false, not throw, for a term of another kind and for null.
        assertFalse(bloodSugar.equals(level.getUnits().get(0)));
        assertFalse(bloodSugar.equals(null));
        assertEquals("[bloodpressure.systolic, bloodpressure.diastolic, bloodpressure.pulse]",
                uuids(factory.getRecordType("bloodPressure").getInputs()).toString());
        assertTrue(uuids(factory.getChildRecordTypes("medication.diabetes")).contains("metformin"));
        assertEquals("physicalActivity", factory.getParentRecordType(factory.getRecordType("physicalActivity.hard")).getUuid());

        assertEquals("Blood sugar level", ResourceUtils.getName(app, level));
        assertEquals("Blood pressure", ResourceUtils.getName(app, factory.getRecordType("bloodPressure")));
        // 80 kg × about 2.20462 = 176.37 lb, rounded to two decimals.
        assertEquals(176.37, UnitConverterUtil.convert(80, "kg", "lb", 2), 0.001);
        // 5.5 mmol/L × about 18.02 = 99.1 mg/dL. The boolean picks the direction, and true turns
        // 99.1 back into 5.5.
        assertEquals(99.1, UnitConverterUtil.convertGlucoseInMgDl(5.5, false, "mmol/L", 1), 0.001);
        assertEquals(5.5, UnitConverterUtil.convertGlucoseInMgDl(99.1, true, "mmol/L", 1), 0.001);
        // Cholesterol uses a different factor from glucose: 5 mmol/L gives 195 mg/dL at zero
        // decimals.
        assertEquals(195, UnitConverterUtil.convertCholesterolInMgDl(5, false, "mmol/L", 0), 0.001);
    }

    /** The rules the screens set on the data: names, unit groups, units that convert, orders. */
    @Test
    public void everyTermKeepsTheRulesTheScreensRestOn() throws Exception {
        TermFactory factory = TermFactoryManager.getTermFactory();
        Set<String> unitGroups = factory.getUnitGroups().keySet();
        for (RecordType type : factory.getRecordTypes()) {
            assertTrue(type.getUuid(), named(type.getUuid()));
            for (Input input : type.getInputs()) {
                assertTrue(input.getUuid(), named(input.getUuid()));
                // Every input must have a unit group, including inputs that are not numbers.
                assertNotNull(input.getUuid(), input.getUnitGroup());
                // Only number inputs need a group the factory knows and default metric and
                // imperial units among their own units.
                if (InputType.NUMBER.equals(input.getInputtype())) {
                    assertTrue(input.getUuid(), unitGroups.contains(input.getUnitGroup().getUuid()));
                    List<String> units = uuids(input.getUnits());
                    assertTrue(input.getUuid(), units.contains(input.getDefaultMetricUnit()));
                    assertTrue(input.getUuid(), units.contains(input.getDefaultImperialUnit()));
                    for (Unit unit : input.getUnits()) {
                        String code = unit.findCode("UCUM");
                        // Converting 1 from a unit's UCUM code to the same code must give exactly
                        // 1.0, so the converter has to handle every such code.
                        assertEquals(1.0, UnitConverterUtil.convert(1, code, code, 2), 0);
                        assertTrue(unit.getUuid(), named(unit.getUuid()));
                    }
                }
            }
        }
        for (String group : unitGroups) {
            assertTrue(group, named(group));
            // An empty unit group would leave nothing to choose from.
            assertFalse(factory.getUnitGroups().get(group).isEmpty());
        }
        Set<Integer> orderLengths = new HashSet<Integer>();
        for (RecordGroup group : factory.getRecordGroups()) {
            orderLengths.add(group.getOrderStr().length());
            assertTrue(group.getUuid(), named(group.getUuid()));
        }
        // A set of size one proves all order strings share one length. "02" and "10" then compare
        // as strings the same way as numbers, which "2" and "10" would not.
        assertEquals(1, orderLengths.size());
    }
}
