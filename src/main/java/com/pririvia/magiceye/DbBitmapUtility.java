package com.pririvia.magiceye;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Converts bitmaps to and from the image blobs of table HSImages. PNG keeps every pixel.
 */
public class DbBitmapUtility 
{
	public static byte[] getBytes(Bitmap bitmap)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}
	
	public static Bitmap getImage(byte[] image)
	{
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}
}
