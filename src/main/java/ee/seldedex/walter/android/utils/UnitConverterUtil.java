/*
 * Converts numeric values between units parsed from unit strings and rounds the result.
 * mg/dL-style units for glucose and cholesterol are built from mmol/L by division.
 */
package ee.seldedex.walter.android.utils;

import javax.measure.converter.UnitConverter;
import javax.measure.quantity.AmountOfSubstance;
import javax.measure.unit.Unit;

public class UnitConverterUtil {

	private UnitConverterUtil()
	{}
	
	/**
	 * 
	 * @param value
	 * @param from
	 * @param to
	 * @param decimalPlaces use as many decimal places, 0 means no rounding
	 * @return
	 */
	public static double convert(double value, String from, String to, int decimalPlaces) throws Exception{
		// Both strings are parsed as units, and the converter maps from to to. For example,
		// convert(1000, "m", "km", 2) gives 1.0.
		Unit fromUnit = Unit.valueOf(from);
		Unit toUnit = Unit.valueOf(to);
		
		UnitConverter converter = fromUnit.getConverterTo(toUnit);
		return roundDouble(converter.convert(value), decimalPlaces);
	}

	/**
	 * Scales by 10^decimalPlaces, rounds to the nearest long and scales back. With 3.14159 and 2
	 * places, round(314.159) = 314, giving 3.14. A value of 0 or less returns the value unrounded.
	 */
	private static double roundDouble(double value, int decimalPlaces){
		double result = value;
		if (decimalPlaces > 0){
			int roundingDigits = (int)Math.pow(10, decimalPlaces);
			result = Math.round(roundingDigits * value);
			result = result / roundingDigits;
		}
		return result;
	}
	
	
	public static double convertGlucoseInMgDl(double value,  boolean fromMgDl, String otherUnit, int decimalPlaces){
		// Here one mmol/L equals 18.0182 of this unit. With fromMgDl false, converting 5.5 mmol/L
		// gives 5.5 × 18.0182 = 99.1001, which rounds to 99.1 at one place.
		Unit<AmountOfSubstance> mg_dl = (Unit<AmountOfSubstance>) Unit.valueOf("mmol/L").divide(18.0182);
		
		UnitConverter converter;
		if (fromMgDl) { 
			//convert MgDl to other unit
			converter = mg_dl.getConverterTo(Unit.valueOf(otherUnit));
		}
		else {
			//convert other unit to MgDl
			converter = Unit.valueOf(otherUnit).getConverterTo(mg_dl);
		}
		
		return roundDouble(converter.convert(value), decimalPlaces);
	}
	
	public static double convertCholesterolInMgDl(double value,  boolean fromMgDl, String otherUnit, int decimalPlaces){
		// Here one mmol/L equals 39 of this unit, so 5 mmol/L converts to 195, and fromMgDl
		// chooses the direction.
		Unit<AmountOfSubstance> mg_dl = (Unit<AmountOfSubstance>) Unit.valueOf("mmol/L").divide(39L);
		
		UnitConverter converter;
		if (fromMgDl) { 
			converter = mg_dl.getConverterTo(Unit.valueOf(otherUnit));
		}
		else {
			converter = Unit.valueOf(otherUnit).getConverterTo(mg_dl);
		}
		
		return roundDouble(converter.convert(value), decimalPlaces);
	}
}
