/*
 * Resolves a URL to local web content for a web view. It downloads a fresh zip when the server
 * reports a change and otherwise uses what is in the cache folder. doInBackground upgrades the URL
 * to https and, on a fast connection, sends a HEAD with the stored ETag. On a success response it
 * streams the body into the cache folder with progress updates, saves the new ETag and unpacks the
 * zip. When no download happens or an exception is thrown, the cached index.html or zip for the
 * URL's path is used. onPostExecute hands the resulting URI to the callback or shows an error
 * toast, and the progress dialog is shown only once a download begins.
 */
package com.torvorio.nabu.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torvorio.nabu.NabuActivity;
import com.torvorio.nabu.R;
import com.torvorio.nabu.utils.Logger;

import de.torvorio.utils.Connectivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ZipLoadTask extends AsyncTask<String, Integer, Uri> {

    private String url;
    private String cacheFile;
    private final String mProgressText;
    /**
     * Activity and callback are held weakly; onPostExecute drops the result if either is gone.
     */
    private final WeakReference<Activity> activityRef;
    private final ZipLoadTask mSelf;
    private final WeakReference<Callback> callbackRef;
    private Dialog pDialog;
    private final HttpRequester httpRequester;
    /**
     * Maps each https URL to the ETag of the last zip downloaded for it.
     */
    private final SharedPreferences mETagList;

    public ZipLoadTask(final Activity activity, Callback callback) {
        activityRef = new WeakReference<>(activity);
        mSelf = this;
        callbackRef = new WeakReference<>(callback);
        mETagList = activity.getSharedPreferences("ETag", Context.MODE_PRIVATE);
        mProgressText = activity.getString(R.string.zip_load_progress_text);
        httpRequester = new HttpRequester(activity);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = createDialog();
        if (pDialog == null) {
            return;
        }
        Button dialogCancelButton = pDialog.findViewById(R.id.dialog_zipload_cancel);
        // cancel(true) may interrupt the download thread and makes AsyncTask skip onPostExecute,
        // so the dialog is dismissed here.
        dialogCancelButton.setOnClickListener(view -> {
            pDialog.dismiss();
            mSelf.cancel(true);
        });
    }

    @Override
    protected Uri doInBackground(String... params) {
        try {
            url = HttpRequester.http2Https(params[0]);
            cacheFile = Uri.parse(url).getPath();
            if (Connectivity.isConnectedFast(activityRef.get())) {
                Logger.d("ZipLoadTask", "checking for an updated version of " + url);
                String storedETag = mETagList.getString(url, "");
                // With no stored ETag no conditional header is sent, so any success reply to the
                // HEAD leads to a download.
                Map<String, String> headers = storedETag.isEmpty() ? Collections.emptyMap() : Collections.singletonMap("If-None-Match", storedETag);
                Response headRes = httpRequester.headRequest(url, headers);
                // isSuccessful covers 2xx only, so a 304 Not Modified for an unchanged ETag falls
                // through to the cached copy below, as do an error reply and a slow connection.
                if (headRes != null && headRes.isSuccessful()) {
                    // Progress 0 is the signal for onProgressUpdate to show the dialog.
                    publishProgress(0);
                    Logger.d("ZipLoadTask", "updated version found for " + url);
                    Response response = httpRequester.getRequestForResponse(url, Collections.emptyMap(), CacheControl.FORCE_NETWORK);
                    if (response != null && response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            // This is the location getCachedHTMLPath later finds as a zip: the
                            // cache folder plus the URL path, such as /pub/mag.zip.
                            String cachedFilePath = NabuActivity.CACHE_FOLDER + cacheFile;
                            final long totalBytes = body.contentLength();
                            try (BufferedSource source = body.source()) {
                                try (ForwardingSink sink = new ProgressSink(Okio.sink(new File(cachedFilePath)), bytesRead -> {
                                    // contentLength is -1 when unknown, and then only 0 and 100
                                    // are published; otherwise, e.g., 512000 of 2048000 bytes
                                    // gives 25.
                                    if (totalBytes > 0) {
                                        publishProgress((int) ((bytesRead * 100) / totalBytes));
                                    }
                                })) {
                                    source.readAll(sink);
                                }
                            }
                            publishProgress(100);
                            // A reply without an ETag header stores null, which SharedPreferences
                            // treats as removing the entry.
                            mETagList.edit().putString(url, response.header("ETag")).apply();
                            return decompress(cachedFilePath);
                        }
                    }
                    // A failed GET returns null without falling back to the cached copy.
                    if (response != null) response.close();
                    Logger.d("ZipLoadTask", "failed loading updated version for " + url);
                    return null;
                }
            }
        } catch (Exception ex) {
            //silent catch
        }
        // Reached on a slow connection, an unsuccessful HEAD, or any exception above, including
        // one while writing the file.
        String cachedHTMLPath = getCachedHTMLPath(url);
        if (cachedHTMLPath != null) {
            if (cachedHTMLPath.endsWith(".zip")) {
                return decompress(cachedHTMLPath);
            } else {
                return Uri.fromFile(new File(cachedHTMLPath));
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        Logger.d("ZipLoadTask", "onProgressUpdate " + progress[0]);
        super.onProgressUpdate(progress);
        // Only the 0 update shows the dialog, and only while the activity still exists and the
        // dialog is not already up.
        if (progress[0] == 0 && activityRef.get() != null && !pDialog.isShowing()) {
            pDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Uri result) {
        Callback callback = callbackRef.get();
        Activity activity = activityRef.get();
        // When the activity or callback is gone, the dialog is only dismissed.
        if (callback == null || activity == null) {
            pDialog.dismiss();
            return;
        }
        if (result != null) {
            callback.showWebView(result.toString(), true);
        } else if (Connectivity.isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.error_loading_zip_content, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, R.string.error_loading_zip_content_not_connected, Toast.LENGTH_LONG).show();
        }
        pDialog.dismiss();
    }

    private Uri decompress(String zipFile) {
        String cachedFilePath = new Decompress(cacheFile, NabuActivity.CACHE_FOLDER).unpackZip();
        if (cachedFilePath == null) {
            return Uri.parse(url.substring(0, url.length() - 4));
        } else {
            new File(zipFile).delete();
            return Uri.fromFile(new File(cachedFilePath, "index.html"));
        }
    }

    public interface Callback {
        void showWebView(String url, boolean needZipDecompress);
    }

    private String getCachedHTMLPath(String url) {
        //uri to /xy.zip | /xy -> return /xy/index.html if exists
        String path = Uri.parse(url).getPath();
        if (path != null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            int extensionLength = extension.length();
            if (extensionLength > 0) {
                // Subtracting extensionLength + 1 also removes the dot.
                path = path.substring(0, path.length() - (extensionLength + 1));
            }
            File publication = new File(NabuActivity.CACHE_FOLDER, path);
            File cachedHtmlIndexFile = new File(publication, "index.html");
            if (cachedHtmlIndexFile.exists()) {
                return cachedHtmlIndexFile.getAbsolutePath();
            } else {    //doesn't exist, check if a zip file exists in cache
                File zipFile = new File(publication.getPath() + ".zip");
                if (zipFile.exists()) {
                    return zipFile.getAbsolutePath();
                }
            }
        }
        return null;
    }

    private Dialog createDialog() {
        Activity activity = activityRef.get();
        if (activity == null) {
            return null;
        }
        Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.dialog_zipload);
        Drawable drawable = new ColorDrawable(activity.getResources().getColor(R.color.white));
        drawable.setAlpha(220);
        dialog.getWindow().setBackgroundDrawable(drawable);
        TextView textView = dialog.findViewById(R.id.dialog_zipload_text);
        textView.setText(mProgressText);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Reports the running total of bytes passed to the file after each write, so the callback sees
     * cumulative counts, not per-write sizes.
     */
    private static class ProgressSink extends ForwardingSink {

        private long bytesWritten = 0L;
        private final Callback callback;

        ProgressSink(Sink delegate, Callback callback) {
            super(delegate);
            this.callback = callback;
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            // Counted only after the delegate write returns, so a write that throws is not
            // reported.
            super.write(source, byteCount);
            bytesWritten += byteCount;
            callback.bytesRead(bytesWritten);
        }

        interface Callback {
            void bytesRead(long bytesRead);
        }
    }
}
