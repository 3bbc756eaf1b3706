package com.torrofen.printservice.core;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.RemoteException;

import com.torrofen.printingsdk.IPrintPage;
import com.torrofen.printservice.IPage;

/**
 * A page of a print job sent by an SDK client; its content is drawn by the client.
 */
public class Page implements IPage {

	public int num;
	public IPrintPage printPage;

	/** The client hands over bands only, so there is no whole-page picture. */
	@Override
	public Picture getPicture() {
		return null;
	}

	@Override
	public Bitmap getBitmapFragment(Rect fragment) {
		try {
			return printPage.getBitmapFragment(num, fragment);
		} catch (RemoteException e) {
			throw new IllegalStateException("The client did not draw page " + num, e);
		}
	}

}
