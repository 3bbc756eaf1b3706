package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

public class PrinterOptionValue implements Parcelable {

	public static final Parcelable.Creator<PrinterOptionValue> CREATOR = new Parcelable.Creator<PrinterOptionValue>() {

		public PrinterOptionValue createFromParcel(Parcel in) {
			return new PrinterOptionValue(in.readString(), in.readString());
		}

		public PrinterOptionValue[] newArray(int size) {
			return new PrinterOptionValue[size];
		}

	};

	private String id;
	private String name;

	public PrinterOptionValue(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
	}

}
