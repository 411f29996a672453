package ee.seldedex.walter.android.api;

import java.io.Serializable;

/**
 * One measured value sent to the app with the MEASUREMENT broadcast: the uuid of the input it
 * fills, the value as text and the uuid of its unit.
 */
public class MeasurementValue implements Serializable {

	private static final long serialVersionUID = 2146335290541907716L;

	private String tag;
	private String value;
	private String unit;

	public MeasurementValue(String tag, String value, String unit) {
		this.tag = tag;
		this.value = value;
		this.unit = unit;
	}

	public String getTag() {
		return tag;
	}

	public String getValue() {
		return value;
	}

	public String getUnit() {
		return unit;
	}
}
