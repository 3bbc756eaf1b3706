package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

public class TransportType implements Parcelable {

	public static final Parcelable.Creator<TransportType> CREATOR = new Parcelable.Creator<TransportType>() {

		public TransportType createFromParcel(Parcel in) {
			return new TransportType(in.readString(), in.readString());
		}

		public TransportType[] newArray(int size) {
			return new TransportType[size];
		}

	};

	private String id;
	private String name;

	public TransportType(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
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
