package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DriverHandleEntry implements Parcelable {

	/**
	 * The internal DriverHandleEntry.type_rid of a folder.
	 */
	public static final int TYPE_FOLDER = 1;

	public static final Parcelable.Creator<DriverHandleEntry> CREATOR = new Parcelable.Creator<DriverHandleEntry>() {

		public DriverHandleEntry createFromParcel(Parcel in) {
			DriverHandleEntry entry = new DriverHandleEntry(in.readString(), in.readInt() != 0, in.readParcelable(DriverHandle.class.getClassLoader()));
			in.readTypedList(entry.data, CREATOR);
			return entry;
		}

		public DriverHandleEntry[] newArray(int size) {
			return new DriverHandleEntry[size];
		}

	};

	private String name;
	private boolean folder;
	/**
	 * Null for a folder.
	 */
	private DriverHandle driverHandle;
	/**
	 * The entries of a folder; empty for a driver.
	 */
	public List<DriverHandleEntry> data = new ArrayList<DriverHandleEntry>();

	public DriverHandleEntry(String name, boolean folder, DriverHandle driverHandle) {
		this.name = name;
		this.folder = folder;
		this.driverHandle = driverHandle;
	}

	public String getName() {
		return name;
	}

	public boolean isFolder() {
		return folder;
	}

	public DriverHandle getDriverHandle() {
		return driverHandle;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeInt(folder ? 1 : 0);
		out.writeParcelable(driverHandle, flags);
		out.writeTypedList(data);
	}

}
