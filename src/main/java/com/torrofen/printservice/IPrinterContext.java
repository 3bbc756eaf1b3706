/*
 * Exposes printer resolutions, paper size and printable Rect; setRollPaperSize sets the paper
 * width and both resolutions at once.
 */
package com.torrofen.printservice;

import android.graphics.Rect;

public interface IPrinterContext {

	public int getHResolution();
	
	public int getVResolution();
	
	public int getPaperWidth();
	
	public int getPaperHeight();
	
	public Rect getImageArea();
	
	public void setRollPaperSize(int paperWidth, int horizontalRes, int verticalRes);
	
}
