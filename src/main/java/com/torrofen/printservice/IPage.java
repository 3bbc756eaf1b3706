package com.torrofen.printservice;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;

public interface IPage {

	public Picture getPicture();

	public Bitmap getBitmapFragment(Rect fragment);

}
