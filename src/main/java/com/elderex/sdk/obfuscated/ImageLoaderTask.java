package com.elderex.sdk.obfuscated;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {
    private ImageLoadListener callback;

    public interface ImageLoadListener {
        void onFailure();

        void onLoaded(Bitmap bitmap);
    }

    public ImageLoaderTask(ImageLoadListener imageLoadListener) {
        this.callback = imageLoadListener;
    }

    /**
     * Only the first URL is used. An open failure returns null, which becomes onFailure.
     */
    private Bitmap downloadBitmap(String... urls) {
        InputStream stream;
        try {
            stream = new URL(urls[0]).openStream();
        } catch (IOException e) {
            return null;
        }
        // Returns null for undecodable data, which also leads to onFailure.
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        try {
            stream.close();
        } catch (IOException e) {
            // the bitmap is read already
        }
        return bitmap;
    }

    @Override
    protected final Bitmap doInBackground(String[] urls) {
        return this.downloadBitmap(urls);
    }

    @Override
    protected final void onPostExecute(Bitmap result) {
        // Both callbacks run on the main thread.
        if (result != null) {
            this.callback.onLoaded(result);
        } else {
            this.callback.onFailure();
        }
    }
}
