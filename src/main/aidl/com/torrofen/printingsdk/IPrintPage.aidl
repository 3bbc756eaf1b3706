package com.torrofen.printingsdk;

import android.graphics.Bitmap;
import android.graphics.Rect;

interface IPrintPage {
	/** Draws the part of page pageNum given by fragment, in printer pixels. */
	Bitmap getBitmapFragment(int pageNum, in Rect fragment);
}
