/*
 * Saves and loads bitmaps and Serializable objects as files in the app's private storage, one file
 * per key. Each store overwrites the file. Each load returns null when the file is missing or
 * unreadable.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class StorageUtils {
	private StorageUtils() {
		
	}
	
	public static void storeImage(Bitmap bitmap, Context context, String key) {//save the image 
        try {
			FileOutputStream fOut = context.openFileOutput(key, Context.MODE_PRIVATE);
			// JPEG at quality 100, so any transparency in the bitmap is not kept.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Bitmap retrieveImage(Context context, String key) {//load the image
		Bitmap bmp = null;
		try {
	        FileInputStream f_in = context.openFileInput(key);
	        bmp = BitmapFactory.decodeStream(f_in);
	        f_in.close();
		} catch (Exception e) {
		}
        return bmp;
	}

	public static void storeObject(Context context, Serializable object, String key) {
        try {
			FileOutputStream f_out = context.openFileOutput(key, Context.MODE_PRIVATE);
			ObjectOutputStream obj_out = new ObjectOutputStream(f_out);
			obj_out.writeObject(object);
			obj_out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Serializable retrieveObject(Context context, String key) {
		Serializable obj = null;
       try {
            FileInputStream f_in = context.openFileInput(key);
			ObjectInputStream obj_in = new ObjectInputStream(f_in);
	        // The caller must cast the result to the type stored under this key, as
	        // UserDataService does for its maps.
	        obj = (Serializable)obj_in.readObject();
	        obj_in.close();
       	} catch (Exception e) {
       		e.printStackTrace();
       	}
		return obj;
	}
}
