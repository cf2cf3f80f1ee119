/*
 * Caches app icons as PNG files in the app's cache directory, one file per appName + ".png". save
 * turns any Drawable into a bitmap and writes it. load decodes the file back into a
 * BitmapDrawable, or returns null when it is missing. delete removes the file. All three methods
 * build the same file name, so they agree on the same entry.
 */
package com.peldatia.android.appcataloglibrary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 이미지 캐시를 관리하기 위한 클래스. 캐시된 디렉토리를 구해서 지정한 appName으로 캐시된 drawable이 있는지 확인한다.
 *
 */
public class ImageCache {

	private static final String TAG = "ImageCache";
	
	private String PATH ;

	public ImageCache(Context context){
		PATH = context.getCacheDir().toString();

	}
	
	public boolean delete(String appName){
		File file = new File(PATH, appName+".png");
		// Returns false when no file exists for that name.
		return file.delete();
	}
	
	/**
	 * 이미지를 캐싱하는 메서드
	 */
	public boolean save(String appName, Drawable image){
		boolean rtn = false;
		Bitmap tmpBitmap = null;

		// A BitmapDrawable hands over its own bitmap. Any other drawable is drawn onto a new
		// ARGB_8888 bitmap at its intrinsic size.
		if (image instanceof BitmapDrawable) {
			tmpBitmap = ((BitmapDrawable) image).getBitmap();
		} else {

			int w = image.getIntrinsicWidth();
			// Drawables without a size report -1, and createBitmap rejects zero or negative sizes,
			// so each side is clamped to at least 1.
			if (w <= 0)
				w = 1;

			int h = image.getIntrinsicHeight();
			if (h <= 0)
				h = 1;

			tmpBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(tmpBitmap);
			image.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			image.draw(canvas);
		}

		// The name is checked only after conversion, so a null or empty name still costs a render
		// but returns false.
		if(tmpBitmap == null || appName==null || appName.length()==0){
			return false;
		}
		File file = new File(PATH,appName+".png");

		try {
			FileOutputStream outputStream =new FileOutputStream(file);
			tmpBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			outputStream.flush();
			outputStream.close();
			// The result becomes true only after compress, flush and close all finish without an
			// exception.
			rtn = true;
		} catch (FileNotFoundException e) {
			Log.d(TAG, "fail to write cache");
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, "fail to flush outputStream");
			e.printStackTrace();
		}
		return rtn;
	}
	
	/**
	 * 이미지를 로드하는 메서드
	 */
	public Drawable load(String appName){

		String imgPath = PATH+File.separator+appName+".png";
		File file = new File(imgPath);
		BitmapDrawable image=null;
		// A missing file yields null, which callers must handle.
		if(file.exists()){
			Bitmap tmpBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			 image = new BitmapDrawable(tmpBitmap);
		}
		return image;
	}

}
