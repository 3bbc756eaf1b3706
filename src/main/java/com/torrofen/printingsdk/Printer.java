package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Printer implements Parcelable {

	public static final Parcelable.Creator<Printer> CREATOR = new Parcelable.Creator<Printer>() {

		public Printer createFromParcel(Parcel in) {
			return new Printer(in.createStringArrayList(), in.readInt(), in.readString(), in.readString(), in.readString(),
					in.createTypedArrayList(PrinterOption.CREATOR), in.createTypedArrayList(TransportType.CREATOR),
					in.readParcelable(PrinterContext.class.getClassLoader()));
		}

		public Printer[] newArray(int size) {
			return new Printer[size];
		}

	};

	private List<String> id;
	private int type;
	private String name;
	private String owner;
	private String description;
	private List<PrinterOption> options;
	private List<TransportType> transportTypes;
	/**
	 * Null when the printer's context could not be read (no driver set up yet).
	 */
	private PrinterContext context;

	public Printer(List<String> id, int type, String name, String owner, String description,
			List<PrinterOption> options, List<TransportType> transportTypes, PrinterContext context) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.owner = owner;
		this.description = description;
		this.options = options;
		this.transportTypes = transportTypes;
		this.context = context;
	}

	public List<String> getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<PrinterOption> getOptions() {
		return options;
	}

	public PrinterContext getContext() {
		return context;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringList(id);
		out.writeInt(type);
		out.writeString(name);
		out.writeString(owner);
		out.writeString(description);
		out.writeTypedList(options);
		out.writeTypedList(transportTypes);
		out.writeParcelable(context, flags);
	}

}
