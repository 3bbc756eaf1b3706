/*
 * Holds an integer type plus name, path and server strings, and lets Android copy the object
 * through a Parcel.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

public class SmbFile implements Parcelable {

	public static final Parcelable.Creator<SmbFile> CREATOR = new Parcelable.Creator<SmbFile>() {
		
		public SmbFile createFromParcel(Parcel in) {
			// Parcel reads are positional, so these reads must follow the order used in
			// writeToParcel: type, name, path, server. Reordering either side silently swaps
			// fields.
			return new SmbFile(in.readInt(), in.readString(), in.readString(), in.readString());
		}
		
		public SmbFile[] newArray(int size) {
			return new SmbFile[size];
		}
		
	};
	
	private int type;
	private String name;
	private String path;
	private String server;
	
	public SmbFile(int type, String name, String path, String server) {
		this.type = type;
		this.name = name;
		this.path = path;
		this.server = server;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getServer() {
		return server;
	}
	
	public int getType() {
		return type;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeString(name);
		out.writeString(path);
		out.writeString(server);
	}
	
	/**
	 * Refills an existing instance in place, reading the fields in the same sequence writeToParcel
	 * wrote them.
	 */
	public void readFromParcel(Parcel in) {
		type = in.readInt();
		name = in.readString();
		path = in.readString();
		server = in.readString();
	}

}
