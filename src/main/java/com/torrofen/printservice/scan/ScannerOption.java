package com.torrofen.printservice.scan;

import com.torrofen.printservice.data.PrinterOptionValue;

import java.util.List;
import java.util.Map;

/** A scanner device option with its selectable values. */
public class ScannerOption implements IScannerOption {

	public static class Value extends PrinterOptionValue implements IScannerOptionValue {

		public Value(String id, String name) {
			super(id, name);
		}

	}

	private final String id;
	private final String name;
	private final List<IScannerOptionValue> possibleValues;
	private IScannerOptionValue value;
	/** The device's settings: a changed value is put here, so that every later call to the device gets it. */
	private final Map<String, String> settings;

	public ScannerOption(String id, String name, List<IScannerOptionValue> possibleValues, IScannerOptionValue value, Map<String, String> settings) {
		this.id = id;
		this.name = name;
		this.possibleValues = possibleValues;
		this.value = value;
		this.settings = settings;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public List<IScannerOptionValue> getPossibleValues() {
		return possibleValues;
	}

	public IScannerOptionValue getValue() throws SaneNative.SaneException {
		if (value == null)
			throw new SaneNative.SaneException("option " + id + " has no value");
		return value;
	}

	/** Selects the possible value with the given id. */
	public void SetValue(String valueId) {
		for (IScannerOptionValue v : possibleValues) {
			if (v.getId().equals(valueId)) {
				if (value == null || !value.getId().equals(valueId))
					settings.put(id, valueId);
				value = v;
				return;
			}
		}
		throw new IllegalArgumentException("option " + id + " has no value " + valueId);
	}

}
