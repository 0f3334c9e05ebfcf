package com.torvorio.nabu.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.torvorio.nabu.utils.Logger;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Loads images over HttpRequester into a file cache in the app's cache folder.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";
    private final File mCacheFolder;
    private final HttpRequester mHttpRequester;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        mCacheFolder = new File(context.getCacheDir(), "images");
        mCacheFolder.mkdirs();
        mHttpRequester = new HttpRequester(context);
    }

    /**
     * Loads the image in the background and, when view is not null and still shows this url,
     * sets it there. A null view only fills the cache.
     */
    public void displayImage(final String url, final ImageView view) {
        if (view != null) {
            if (url != null && url.equals(view.getTag()) && view.getDrawable() != null) {
                return;
            }
            view.setTag(url);
            view.setImageDrawable(null);
        }
        if (url == null) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final Bitmap bitmap = getBitmap(url);
            if (view != null && bitmap != null) {
                mMainHandler.post(() -> {
                    if (url.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * The image from the cache, else downloaded into it; null when it can't be had. Blocks: call
     * it off the main thread.
     */
    public Bitmap getBitmap(String url) {
        if (url == null) {
            return null;
        }
        File file = new File(mCacheFolder, String.valueOf(url.hashCode()));
        if (!file.exists()) {
            download(url, file);
        }
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    private void download(String url, File file) {
        File part = new File(file.getPath() + ".part");
        try (BufferedSource source = mHttpRequester.getRequestForSource(HttpRequester.http2Https(url))) {
            if (source == null) {
                return;
            }
            try (BufferedSink sink = Okio.buffer(Okio.sink(part))) {
                sink.writeAll(source);
            }
            part.renameTo(file);
        } catch (IOException | IllegalArgumentException e) {
            Logger.d(TAG, "download " + url, e);
            part.delete();
        }
    }
}
