package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class DriversSearchEntry implements Parcelable {

	public static final Parcelable.Creator<DriversSearchEntry> CREATOR = new Parcelable.Creator<DriversSearchEntry>() {

		public DriversSearchEntry createFromParcel(Parcel in) {
			return new DriversSearchEntry(in.readParcelable(TransportType.class.getClassLoader()), in.createTypedArrayList(DriverHandle.CREATOR));
		}

		public DriversSearchEntry[] newArray(int size) {
			return new DriversSearchEntry[size];
		}

	};

	private TransportType transportType;
	/**
	 * The drivers usable over transportType.
	 */
	private List<DriverHandle> driverHandles;

	public DriversSearchEntry(TransportType transportType, List<DriverHandle> driverHandles) {
		this.transportType = transportType;
		this.driverHandles = driverHandles;
	}

	public TransportType getTransportType() {
		return transportType;
	}

	public List<DriverHandle> getDriverHandles() {
		return driverHandles;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(transportType, flags);
		out.writeTypedList(driverHandles);
	}

}
