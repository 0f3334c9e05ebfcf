/*
 * Wraps one OkHttp client that the whole process shares, for GET, HEAD and multipart image POST
 * requests. The constructor gets the client through getClient, which builds it with a 10 MiB disk
 * cache in the "http" subfolder of the context's cache directory and reuses it while that folder
 * stays the same. getRequestForSource hands the open body stream to the caller.
 * getRequestForResponse and headRequest both go through execute, which adds the given headers and
 * turns a network failure into null. postImageRequest reads the reply as a JSON object.
 */
package com.torvorio.nabu.tasks;

import android.content.Context;

import com.torvorio.nabu.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttp requests of the app, with an HTTP cache in the app's cache folder.
 */
public class HttpRequester {

    private static final String TAG = "HttpRequester";
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes, the most the cache may hold on disk.
     */
    private static final long CACHE_SIZE = 10 * 1024 * 1024;
    // One client, and so one cache, per cache folder: two caches must not share a folder.
    private static OkHttpClient sharedClient;
    private static File sharedCacheFolder;
    private final OkHttpClient client;

    public HttpRequester(Context context) {
        client = getClient(new File(context.getCacheDir(), "http"));
    }

    /**
     * Synchronized, so threads that construct requesters at the same time get one client. A
     * different cache folder replaces the shared client, and from then on only the new one is
     * returned.
     */
    private static synchronized OkHttpClient getClient(File cacheFolder) {
        if (sharedClient == null || !cacheFolder.equals(sharedCacheFolder)) {
            sharedClient = new OkHttpClient.Builder().cache(new Cache(cacheFolder, CACHE_SIZE)).build();
            sharedCacheFolder = cacheFolder;
        }
        return sharedClient;
    }

    public static String http2Https(String url) {
        if (url.startsWith("http://")) {
            return "https://" + url.substring("http://".length());
        }
        return url;
    }

    /**
     * The body of a 2xx GET; the caller closes it. Null for any other answer.
     */
    public BufferedSource getRequestForSource(String url) throws IOException {
        // Unlike the other requests, a network failure here is not caught: the IOException from
        // execute() reaches the caller.
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        ResponseBody body = response.body();
        // The response is closed on the failure path to release it. On success the caller owns it
        // through the returned source.
        if (!response.isSuccessful() || body == null) {
            response.close();
            return null;
        }
        return body.source();
    }

    public Response getRequestForResponse(String url, Map<String, String> headers, CacheControl cacheControl) {
        Request.Builder builder = new Request.Builder().url(url).cacheControl(cacheControl);
        return execute(builder, headers);
    }

    public Response headRequest(String url, Map<String, String> headers) {
        return execute(new Request.Builder().url(url).head(), headers);
    }

    /**
     * headers must not be null, and header() replaces any earlier value of the same name. Null
     * means the call itself failed. An HTTP error status still comes back as a Response, which the
     * caller must close.
     */
    private Response execute(Request.Builder builder, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        try {
            return client.newCall(builder.build()).execute();
        } catch (IOException e) {
            Logger.d(TAG, "request failed", e);
            return null;
        }
    }

    /**
     * Posts the JPEG at filePath as the form part "image" and returns the reply as JSON, or null.
     */
    public JSONObject postImageRequest(String url, String filePath) {
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", file.getName(), RequestBody.create(file, MediaType.get("image/jpeg")))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        // try-with-resources closes the response once the body has been read into a string.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            if (!response.isSuccessful() || responseBody == null) {
                return null;
            }
            return new JSONObject(responseBody.string());
        } catch (IOException | JSONException e) {
            Logger.d(TAG, "postImageRequest", e);
            return null;
        }
    }
}
