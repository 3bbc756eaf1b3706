package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

public enum Result implements Parcelable {

	OK,
	CANCEL,
	DISCOVER_ERROR,
	PRINTING_ERROR,
	SETUP_ERROR,
	SCAN_ERROR,
	LICENSE_ERROR;

	/**
	 * Reads name, type and the type's message in the order writeToParcel writes them. The
	 * received type and message are set on the receiver's shared constants.
	 */
	public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {

		public Result createFromParcel(Parcel in) {
			Result result = valueOf(in.readString());
			ResultType type = ResultType.valueOf(in.readString());
			type.setMessage(in.readString());
			result.setType(type);
			return result;
		}

		public Result[] newArray(int size) {
			return new Result[size];
		}

	};

	/**
	 * Starts as EMPTY. It lives on the constant, so it is shared by every use of it.
	 */
	private ResultType type = ResultType.EMPTY;

	public void setType(ResultType type) {
		this.type = type;
	}

	public ResultType getType() {
		return type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name());
		out.writeString(type.name());
		out.writeString(type.getMessage());
	}

}
