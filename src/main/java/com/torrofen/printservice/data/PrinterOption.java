/*
 * Holds one printer option with its id, its name, its own copy of the selectable values and the
 * selected value, which starts at an index and changes only to a value whose id matches.
 */
package com.torrofen.printservice.data;

import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;

import java.util.ArrayList;
import java.util.List;

public class PrinterOption implements IPrinterOption {

	private String id;
	private String name;
	private List<IPrinterOptionValue> values;
	private PrinterOptionValue value;

	public PrinterOption(String id, String name, List<? extends IPrinterOptionValue> values, int selected) {
		this.id = id;
		this.name = name;
		this.values = new ArrayList<IPrinterOptionValue>(values);
		// The index must lie within values, and the element there must be a PrinterOptionValue, or
		// the cast throws.
		value = (PrinterOptionValue) this.values.get(selected);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public PrinterOptionValue getValue() {
		return value;
	}

	public List<IPrinterOptionValue> getValuesList() {
		// Returns the stored list itself, so edits through it change which ids setValue can match.
		return values;
	}

	/**
	 * Selects the value of this option with the same id; false when the option has no such value.
	 */
	public boolean setValue(IPrinterOptionValue newValue) {
		for (IPrinterOptionValue v : values) {
			if (v.getId().equals(newValue.getId())) {
				value = (PrinterOptionValue) v;
				return true;
			}
		}
		return false;
	}

}
