package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PrinterOption implements Parcelable {

	public static final Parcelable.Creator<PrinterOption> CREATOR = new Parcelable.Creator<PrinterOption>() {

		public PrinterOption createFromParcel(Parcel in) {
			return new PrinterOption(in.readString(), in.readString(), in.readParcelable(PrinterOptionValue.class.getClassLoader()),
					in.createTypedArrayList(PrinterOptionValue.CREATOR));
		}

		public PrinterOption[] newArray(int size) {
			return new PrinterOption[size];
		}

	};

	private String id;
	private String name;
	/**
	 * The current selection; valuesList holds every selectable value.
	 */
	private PrinterOptionValue value;
	private List<PrinterOptionValue> valuesList;

	public PrinterOption(String id, String name, PrinterOptionValue value, List<PrinterOptionValue> valuesList) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.valuesList = valuesList;
	}

	public String getId() {
		return id;
	}

	public PrinterOptionValue getValue() {
		return value;
	}

	public List<PrinterOptionValue> getValuesList() {
		return valuesList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		out.writeParcelable(value, flags);
		out.writeTypedList(valuesList);
	}

}
