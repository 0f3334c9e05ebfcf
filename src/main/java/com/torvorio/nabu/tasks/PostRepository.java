/*
 * Loads the post list from JSON: the copy cached in the JSON shared preferences, or, when that is
 * empty, the bundled raw pages resource after the bundled cache archive is extracted to the cache
 * folder. processJSONData parses each post through importPost and builds a category-name-to-id
 * map. It hands each post to the caller's callbacks and renames that post's extracted zip from its
 * id to its slug. At the end it stores the lists in fields and the JSON in preferences. allLogos
 * and allCategories return null until a parse has run to the end.
 */
package com.torvorio.nabu.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torvorio.nabu.NabuActivity;
import com.torvorio.nabu.R;
import com.torvorio.nabu.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import kotlin.text.Charsets;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostRepository {

    private final static String PREFERENCE_FILE_JSON_CACHE = "JSON";
    public final static String PREFERENCE_KEY_JSON = "json";
    private final static String TAG = "PostRepository";

    private static PostRepository repository;
    private final SharedPreferences preferences;

    /**
     * Lets the caller receive each parsed post as it is built and stop the parse between posts by
     * returning true from isCancelled.
     */
    public interface PostImportCallbacks {
        void onPost(Post post);
        boolean isCancelled();
    }

    /**
     * Category name mapped to its id as a string, sorted by name; it is replaced as a whole only
     * when processJSONData finishes without cancellation.
     */
    private TreeMap<String, String> categoriesList = null;
    private List<Post> allPosts = null;

    private PostRepository(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_FILE_JSON_CACHE, Context.MODE_PRIVATE);
    }

    /**
     * The preferences come from the context passed on the first call; contexts passed later are
     * ignored.
     */
    public static PostRepository getInstance(Context context) {
        if (repository == null) {
            repository = new PostRepository(context);
        }
        return repository;
    }

    public List<Post> allLogos() {
        return allPosts;
    }

    public TreeMap<String, String> allCategories() {
        return categoriesList;
    }

    /**
     * Extraction has to come before parsing, because processJSONData renames the post_<id>.zip
     * files it finds in the cache folder.
     */
    public void prefillCache(Context context, PostImportCallbacks callbacks) {
        Logger.d(TAG, "prefillCache");
        String json = preferences.getString(PREFERENCE_KEY_JSON, null);
        // A missing or empty cache entry means the bundled archive is extracted and the bundled
        // JSON is read as UTF-8; a read failure is only logged.
        if (TextUtils.isEmpty(json)) {
            unpackZips(context);
            try (InputStream inputStream = context.getResources().openRawResource(R.raw.pages);
                 BufferedSource buffer = Okio.buffer(Okio.source(inputStream))) {
                json = buffer.readString(Charsets.UTF_8);
            } catch (IOException ex) {
                Logger.d("prefillCache", "failed", ex);
            }
        }
        try {
            processJSONData(json, callbacks);
        } catch (JSONException ex) {
            Logger.d("prefillCache", "failed", ex);
        }
    }

    private void unpackZips(Context context) {
        String zipsPath = new Decompress("", "").unpackZip(context.getResources().openRawResource(R.raw.nabucache),
                NabuActivity.CACHE_FOLDER);
        Logger.d(TAG, zipsPath);
        if (zipsPath == null) {
            Logger.d(TAG, "Cache Dateien konnten nicht extrahiert werden.");
        } else {
            Logger.d(TAG, "Cache Dateien wurden extrahiert.");
        }
    }

    /**
     * Cancellation is checked before each post and returns null, leaving the fields and
     * preferences untouched, so a cancelled run never replaces an earlier complete result. A
     * missing required key throws JSONException out of the loop, also before anything is stored.
     */
    public ArrayList<Post> processJSONData(String json, PostImportCallbacks callbacks) throws JSONException {
        Logger.d(TAG, "processJSONData");
        JSONObject jsonObject = new JSONObject(json);
        JSONArray posts = jsonObject.getJSONArray("posts");
        ArrayList<Post> logoItems = new ArrayList<>();
        TreeMap<String, String> categoriesList = new TreeMap<>();
        for (int i = 0; i < posts.length(); i++) {
            if (callbacks.isCancelled()) {
                return null;
            }
            JSONObject postObj = posts.getJSONObject(i);
            Post post = importPost(postObj);
            for (Post.Category category : post.categories) {
                String idStr = String.valueOf(category.id);
                // A category id already present is skipped, so an id keeps the first name seen,
                // while two ids with the same name share one key and the later id wins. Example:
                // (3, News), (3, News), (7, News) gives News -> 7.
                if (!categoriesList.containsValue(idStr)) {
                    categoriesList.put(category.name, idStr);
                }
            }
            callbacks.onPost(post);
            renamePostZip(post);
            logoItems.add(post);
        }
        allPosts = logoItems;
        this.categoriesList = categoriesList;
        // Storing the JSON makes the next prefillCache skip extraction and the raw resource.
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(PREFERENCE_KEY_JSON, json);
        edit.apply();
        return logoItems;
    }

    /**
     * Example: post id 42 with slug my-post turns post_42.zip in the cache folder into
     * my-post.zip; nothing happens when no file with the id name exists.
     */
    private void renamePostZip(Post post) {
        File directory = new File(NabuActivity.CACHE_FOLDER, "post_" + post.id + ".zip");
        if (directory.exists()) {
            File newDirectoryName = new File(NabuActivity.CACHE_FOLDER, post.slug + ".zip");
            Logger.d(TAG, "renamed directory " + directory.getAbsolutePath() + " to " +
                    newDirectoryName.getAbsolutePath());
            directory.renameTo(newDirectoryName);
        }
    }


    /**
     * id, url, slug, title, content and each category's id and title are required; getInt and
     * getString throw JSONException when one is absent.
     */
    private Post importPost(JSONObject jsonObj) throws JSONException {
        Post post = new Post();
        post.id = jsonObj.getInt("id");
        post.url = jsonObj.getString("url");
        post.slug = jsonObj.getString("slug");
        post.title = jsonObj.getString("title");
        post.content = jsonObj.getString("content");

        JSONArray categoriesJson = jsonObj.getJSONArray("categories");
        post.categories = new Post.Category[categoriesJson.length()];
        for (int j = 0; j < categoriesJson.length(); j++) {
            JSONObject categoryObj = categoriesJson.getJSONObject(j);
            Post.Category category = new Post.Category(categoryObj.getInt("id"),
                    categoryObj.getString("title"));
            post.categories[j] = category;
        }

        //attachments
        if (jsonObj.has("attachments")) {
            // Only the first attachment is read; when it has images, a missing medium entry or url
            // throws.
            JSONArray attachments = jsonObj.getJSONArray("attachments");
            if (attachments.length() > 0) {
                JSONObject attachment = attachments.getJSONObject(0);
                if (attachment.has("images")) {
                    JSONObject images = attachment.getJSONObject("images");
                    JSONObject medium = images.getJSONObject("medium");
                    post.imageUrl = medium.getString("url");
                }
            }
        }

        //custom fields
        if (jsonObj.has("custom_fields")) {
            JSONObject customField = jsonObj.getJSONObject("custom_fields");
            if (customField.length() > 0) {
                // wertung is optional and keeps its default when absent.
                if (customField.has("wertung")) {
                    post.wertung = customField.getString("wertung");
                }
            }
        }
        return post;
    }
}
