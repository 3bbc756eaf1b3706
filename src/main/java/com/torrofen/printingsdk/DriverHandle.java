package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

public class DriverHandle implements Parcelable {

	public static final Parcelable.Creator<DriverHandle> CREATOR = new Parcelable.Creator<DriverHandle>() {

		public DriverHandle createFromParcel(Parcel in) {
			return new DriverHandle(in.readString(), in.readString(), in.readInt() != 0);
		}

		public DriverHandle[] newArray(int size) {
			return new DriverHandle[size];
		}

	};

	private String printerId;
	private String printerName;
	private boolean generic;

	public DriverHandle(String printerId, String printerName, boolean generic) {
		this.printerId = printerId;
		this.printerName = printerName;
		this.generic = generic;
	}

	public String getId() {
		return printerId;
	}

	public String getName() {
		return printerName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(printerId);
		out.writeString(printerName);
		out.writeInt(generic ? 1 : 0);
	}

}
