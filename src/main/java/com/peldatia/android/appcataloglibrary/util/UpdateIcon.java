/*
 * Downloads an app icon on a background thread and then, on the UI thread, caches it by package
 * name and stores it on the AppData. It also shows the icon in the ImageView if that view still
 * belongs to the same item. doInBackground only fills the drawable field and onPostExecute reads
 * it, so a failed download leaves it null and the no_icon resource is used instead.
 */
package com.peldatia.android.appcataloglibrary.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.peldatia.android.appcataloglibrary.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

//Update Icon(Async)
public class UpdateIcon extends AsyncTask<String, Void, Void> {
    private static final String TAG = "UpdateIcon";
    private ImageView imgView;
    private Context context;
    private AppData data;
    private Drawable drawable= null;

    public UpdateIcon(ImageView imageView, AppData appData, Context mContext) {
        this.imgView = imageView;
        this.data = appData;
        this.context = mContext;
    }

    protected void onPostExecute(Void result) {
        if(drawable!=null){
            ImageCache imgCache = new ImageCache(context);
            imgCache.save(data.getPackageName(), drawable);
            // The adapter tags the ImageView with its current AppData; if a recycled row now shows
            // another item, the tag differs and only the data object gets the icon.
            if (imgView.getTag() == data) imgView.setImageDrawable(drawable);
            data.setIcon(drawable);
        }else{
            if (imgView.getTag() == data) imgView.setImageDrawable(context.getResources().getDrawable(R.drawable.no_icon));
            data.setIcon(context.getResources().getDrawable(R.drawable.no_icon));
        }
    }

    protected Void doInBackground(String... urls) {
        // Only the first URL is read; any other arguments are ignored.
        String url = urls[0];

        try {
            URL mUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();

            conn.connect();
            InputStream is = conn.getInputStream();

            drawable = new BitmapDrawable(BitmapFactory.decodeStream(is));
            is.close();
            conn.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.d(TAG, "icon read - url error");
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "icon read - other error");
        }
        return null;
    }
}
