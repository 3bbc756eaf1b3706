package com.torrofen.printingsdk;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class PrinterContext implements Parcelable {

	public static final Parcelable.Creator<PrinterContext> CREATOR = new Parcelable.Creator<PrinterContext>() {

		public PrinterContext createFromParcel(Parcel in) {
			return new PrinterContext(in.readParcelable(Rect.class.getClassLoader()), in.readInt(), in.readInt(), in.readInt(), in.readInt());
		}

		public PrinterContext[] newArray(int size) {
			return new PrinterContext[size];
		}

	};

	private Rect imageArea;
	private int paperWidth;
	private int paperHeight;
	private int hResolution;
	private int vResolution;

	public PrinterContext(Rect imageArea, int paperWidth, int paperHeight, int hResolution, int vResolution) {
		this.imageArea = imageArea;
		this.paperWidth = paperWidth;
		this.paperHeight = paperHeight;
		this.hResolution = hResolution;
		this.vResolution = vResolution;
	}

	public Rect getImageArea() {
		return imageArea;
	}

	public int getHResolution() {
		return hResolution;
	}

	public int getVResolution() {
		return vResolution;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(imageArea, flags);
		out.writeInt(paperWidth);
		out.writeInt(paperHeight);
		out.writeInt(hResolution);
		out.writeInt(vResolution);
	}

}
