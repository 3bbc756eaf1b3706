package com.torrofen.printservice.scan;

import android.graphics.Bitmap;

import com.torrofen.printservice.Result;

public interface IScanCallback {

	/** OK, SCAN_ERROR (its type's message says why) or CANCEL; the image when the scan was asked to return it. */
	void finish(Result result, Bitmap bitmap);

}
