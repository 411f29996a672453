/*
 * Builds the vocabulary in memory and then serializes it. The constructor registers every unit
 * group and unit first, because number inputs copy their group's units when types() builds them.
 * main then writes three files, each holding one object: the record types, the fixed tree of meal
 * and time groups, and the map from groups to units. The three maps are filled only by unitGroup
 * and unit. A unit uuid used in several groups stays a single Unit object, and Java serialization
 * keeps that sharing within each file.
 */
package ee.seldedex.walter.tags;

import ee.seldedex.walter.domain.Code;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the app's vocabulary as the three Java-serialized files that SerializedTermFactory reads
 * (res/raw types, groups and units), so the data is made from these very classes. The build runs
 * it with the output folder as its argument. Display names come from the string resources named
 * by each uuid; the names here are the fallback.
 */
public final class TermDataGenerator {

	/**
	 * Maps each group uuid to its units in the order they were added; main copies it into a
	 * HashMap before writing.
	 */
	private final Map<String, List<Unit>> unitGroups = new LinkedHashMap<String, List<Unit>>();
	/**
	 * Maps each group uuid to its UnitGroup term, which is looked up when inputs and units are
	 * attached to a group.
	 */
	private final Map<String, UnitGroup> unitGroupTerms = new HashMap<String, UnitGroup>();
	/**
	 * Maps each unit uuid to its single Unit term, so mmol_L, used by two groups, is created only
	 * once.
	 */
	private final Map<String, Unit> units = new HashMap<String, Unit>();

	/**
	 * Each group's unitGroup call must come before its unit calls, because unit adds to the list
	 * that unitGroup creates. A unit for an unregistered group fails, at the latest with a
	 * NullPointerException when its list is looked up.
	 */
	private TermDataGenerator() {
		unitGroup("humanWeightGroup", "Weight");
		unit("humanWeightGroup", "kg", "kg", UnitsSystem.SI);
		unit("humanWeightGroup", "pound", "lb", UnitsSystem.IMPERIAL);
		unitGroup("concentrationGroup", "Blood sugar");
		unit("concentrationGroup", "mmol_L", "mmol/L", UnitsSystem.SI);
		unit("concentrationGroup", "mg_dL", "mg/dL", UnitsSystem.OTHERUNITS);
		unitGroup("cholesterolConcentrationGroup", "Cholesterol");
		// mmol_L and mg_dL are reused here from the blood sugar group, so each of those Unit
		// objects lists both groups.
		unit("cholesterolConcentrationGroup", "mmol_L", "mmol/L", UnitsSystem.SI);
		unit("cholesterolConcentrationGroup", "mg_dL", "mg/dL", UnitsSystem.OTHERUNITS);
		unitGroup("glycohemoglobinConcentrationGroup", "Glycohemoglobin");
		unit("glycohemoglobinConcentrationGroup", "percent", "%", UnitsSystem.OTHER);
		unitGroup("bloodpressuresGroup", "Blood pressure");
		unit("bloodpressuresGroup", "mmHg", "mmHg", UnitsSystem.OTHERUNITS);
		unitGroup("heartRateGroup", "Heart rate");
		unit("heartRateGroup", "bpm", "/min", UnitsSystem.OTHER);
		unitGroup("fractionGroup", "Fraction");
		// percent was first registered for glycohemoglobin, so the fraction group shares that same
		// object.
		unit("fractionGroup", "percent", "%", UnitsSystem.OTHER);
		unitGroup("timeGroup", "Time");
		unit("timeGroup", "minute", "min", UnitsSystem.SI);
		unit("timeGroup", "hour", "h", UnitsSystem.SI);
		unitGroup("caloriesBurnedGroup", "Energy");
		unit("caloriesBurnedGroup", "joule", "kJ", UnitsSystem.SI);
		unitGroup("otherDrugGroup", "Drug amount");
		unit("otherDrugGroup", "mg", "mg", UnitsSystem.SI);
	}

	public static void main(String[] args) throws IOException {
		TermDataGenerator generator = new TermDataGenerator();
		// args[0] is required; with no argument, this line throws ArrayIndexOutOfBoundsException.
		File dir = new File(args[0]);
		// The mkdirs result is not checked, so a folder that cannot be written shows up as an
		// IOException when the first file is opened.
		dir.mkdirs();
		write(new File(dir, "types"), generator.types());
		write(new File(dir, "groups"), groups());
		// Readers get a HashMap, so the constructor's group order is not guaranteed in the written
		// file.
		write(new File(dir, "units"), new HashMap<String, List<Unit>>(generator.unitGroups));
	}

	private static void write(File file, Serializable data) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(data);
		} finally {
			// The stream is closed even when writeObject throws.
			out.close();
		}
	}

	private static ArrayList<RecordGroup> groups() {
		ArrayList<RecordGroup> groups = new ArrayList<RecordGroup>();
		// Each row holds the parent uuid, the parent name, then zero or more child uuids; each
		// child uses its uuid as its name as well.
		String[][] tree = {
				{ "breakfast", "Breakfast", "breakfast.before", "breakfast.during", "breakfast.after" },
				{ "lunch", "Lunch", "lunch.before", "lunch.during", "lunch.after" },
				{ "dinner", "Dinner", "dinner.before", "dinner.during", "dinner.after" },
				{ "snack1", "First snack" },
				{ "snack2", "Second snack" },
				{ "snack3", "Third snack" },
				{ "sleep", "Sleep", "sleep.before", "sleep.during", "sleep.after" },
				{ "otherTime", "Other time", "morning", "noon", "evening", "otherPartOfDay" } };
		for (int i = 0; i < tree.length; i++) {
			// The third value is 100 times the row's position, so breakfast gets 100, lunch 200,
			// and so on up to otherTime at 800.
			RecordGroup parent = new RecordGroup(tree[i][0], tree[i][1], String.valueOf(100 * (i + 1)));
			groups.add(parent);
			for (int j = 2; j < tree[i].length; j++) {
				// Children add 10 for each position after the parent's two cells: breakfast.before
				// gets 110, breakfast.during 120 and breakfast.after 130, and otherTime's four
				// children get 810 to 840.
				RecordGroup child = new RecordGroup(tree[i][j], tree[i][j], String.valueOf(100 * (i + 1) + 10 * (j - 1)));
				child.setParent(parent);
				// Each parent is added before its children, so it always comes first in the list.
				groups.add(child);
			}
		}
		return groups;
	}

	private ArrayList<RecordType> types() {
		ArrayList<RecordType> types = new ArrayList<RecordType>();
		// After the unit group come the metric and imperial unit uuids and the Google name; for
		// weight these are kg, pound and Weight.
		types.add(type("weight", "Weight", true,
				number("weight_of_a_person", "Weight", 1, 1000, "humanWeightGroup", "kg", "pound", "Weight")));
		types.add(type("bloodSugar", "Blood sugar", true,
				number(TermFactory.BLOOD_SUGAR_LEVEL_UUID, "Blood sugar level", 0, 1000, "concentrationGroup", "mmol_L",
						"mg_dL", "Blood Glucose")));
		// Systolic and diastolic stay required, and only the pulse is optional; the pulse takes
		// its units from the heart-rate group.
		types.add(type("bloodPressure", "Blood pressure", true,
				number("bloodpressure.systolic", "Systolic", 0, 300, "bloodpressuresGroup", "mmHg", "mmHg",
						"Systolic Blood Pressure"),
				number("bloodpressure.diastolic", "Diastolic", 0, 300, "bloodpressuresGroup", "mmHg", "mmHg",
						"Diastolic Blood Pressure"),
				optional(number("bloodpressure.pulse", "Pulse", 0, 300, "heartRateGroup", "bpm", "bpm", "Heart Rate"))));
		types.add(type("cholesterol", "Cholesterol", true,
				number(TermFactory.CHOLESTEROL_TOTAL_UUID, "Total cholesterol", 0, 1000, "cholesterolConcentrationGroup",
						"mmol_L", "mg_dL", "Cholesterol"),
				optional(number(TermFactory.CHOLESTEROL_HDL_UUID, "HDL cholesterol", 0, 1000,
						"cholesterolConcentrationGroup", "mmol_L", "mg_dL", "HDL Cholesterol")),
				optional(number(TermFactory.CHOLESTEROL_LDL_UUID, "LDL cholesterol", 0, 1000,
						"cholesterolConcentrationGroup", "mmol_L", "mg_dL", "LDL Cholesterol"))));
		types.add(type("glycohemoglobin", "Glycohemoglobin", true,
				number("glycohemoglobin.level", "HbA1c", 0, 100, "glycohemoglobinConcentrationGroup", "percent", "percent",
						"Hemoglobin A1c")));
		types.add(type("spo2", "Blood oxygen", true,
				number("spo2.percentage", "Saturation", 0, 100, "fractionGroup", "percent", "percent", "Oxygen Saturation"),
				optional(number("spo2.pulse", "Pulse", 0, 300, "heartRateGroup", "bpm", "bpm", "Heart Rate"))));
		// The message type has one text input, draws no chart and has commenting turned off.
		RecordType message = type("message", "Message", false, text("chat_message", "Message"));
		message.setCommentingEnabled(false);
		types.add(message);

		// The parent activity type has no inputs. Each intensity is a child type with time spent
		// in minutes, at most 1440 (a full day), and an optional energy value in kJ.
		RecordType activity = type("physicalActivity", "Physical activity", false);
		types.add(activity);
		String[] activities = { "physicalActivity.resting", "physicalActivity.easy", "physicalActivity.average",
				"physicalActivity.hard" };
		for (String uuid : activities) {
			types.add(child(activity, type(uuid, uuid, true,
					number("time_spent", "Time spent", 0, 1440, "timeGroup", "minute", "minute", null),
					optional(number("calories_burned", "Calories burned", 0, 100000, "caloriesBurnedGroup", "joule",
							"joule", null)))));
		}

		RecordType diabetes = type("medication.diabetes", "Diabetes medication", false);
		types.add(diabetes);
		// Each drug becomes a child type built by drug, with one amount input.
		for (String drug : new String[] { "metformin", "amaryl", "januvia", "diaprelMr" }) {
			types.add(child(diabetes, drug(drug)));
		}
		RecordType other = type("medication.other", "Other medication", false);
		types.add(other);
		types.add(child(other, drug("paracetamol")));
		return types;
	}

	private RecordType drug(String uuid) {
		// The input uuid is the drug uuid plus .amount, for example metformin.amount; it allows 0
		// to 10000 mg and has no Google code.
		return type(uuid, uuid, false, number(uuid + ".amount", "Amount", 0, 10000, "otherDrugGroup", "mg", "mg", null));
	}

	/**
	 * Inputs keep the order of the arguments, so bloodPressure lists systolic, diastolic and
	 * pulse, in that order.
	 */
	private static RecordType type(String uuid, String name, boolean chart, Input... inputs) {
		RecordType type = new RecordType(uuid);
		type.setName(name);
		type.setCanDrawChart(chart);
		for (Input input : inputs) {
			type.getInputs().add(input);
		}
		return type;
	}

	/**
	 * Returns the same object so the call can wrap type(...) inside types.add.
	 */
	private static RecordType child(RecordType parent, RecordType type) {
		type.setParent(parent);
		return type;
	}

	/**
	 * Returns the same input so the call can wrap number(...) inline.
	 */
	private static Input optional(Input input) {
		input.setRequired(false);
		return input;
	}

	private Input number(String uuid, String name, int min, int max, String unitGroup, String metric, String imperial,
			String googleName) {
		Input input = new Input(uuid, name, min, max, InputType.NUMBER, metric, imperial);
		// An unknown group uuid gives a null unit group here, and then a NullPointerException in
		// the loop, because unitGroups has no list for it.
		input.setUnitGroup(unitGroupTerms.get(unitGroup));
		// The input offers every unit of its group, so the weight input offers both kg and pound.
		for (Unit unit : unitGroups.get(unitGroup)) {
			input.addUnit(unit);
		}
		// Activity and drug inputs pass null here, so only named inputs get a GOOGLE code.
		if (googleName != null) {
			input.setCodes(new Code(googleName, CodingSystem.GOOGLE));
		}
		return input;
	}

	private static Input text(String uuid, String name) {
		Input input = new Input(uuid, name, InputType.TEXTAREA);
		// Each text input gets a new Text unit group that is not in the registered maps, and it
		// gets no units.
		input.setUnitGroup(new UnitGroup("unitGroup", "Text"));
		return input;
	}

	private void unitGroup(String uuid, String name) {
		unitGroupTerms.put(uuid, new UnitGroup(uuid, name));
		// Registering a group again would replace its list and lose the units already added to it.
		unitGroups.put(uuid, new ArrayList<Unit>());
	}

	/**
	 * A unit shared by several groups is one term that lists each of them.
	 */
	private void unit(String group, String uuid, String ucum, UnitsSystem system) {
		Unit unit = units.get(uuid);
		if (unit == null) {
			unit = new Unit(uuid, ucum, system);
			// The UCUM code comes from the first registration; a later call with the same uuid
			// keeps that code and ignores its own ucum and system.
			unit.setCodes(new Code(ucum, CodingSystem.UCUM));
			units.put(uuid, unit);
		}
		unit.addUnitGroup(unitGroupTerms.get(group));
		// Every call adds the unit to its group's list, so a group lists a shared unit even when
		// the Unit object was created for another group.
		unitGroups.get(group).add(unit);
	}
}
