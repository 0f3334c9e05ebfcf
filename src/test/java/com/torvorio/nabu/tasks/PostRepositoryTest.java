/*
 * Tests PostRepository's JSON import and Decompress on broken input. A small builder makes posts
 * with chosen categories, and a counting callback reports cancellation once a limit is reached, so
 * a run can be stopped after any number of posts. The tests check which lists and which stored
 * JSON survive a cancelled or failing run, and that a truncated or absent zip gives null rather
 * than an exception.
 */
package com.torvorio.nabu.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.torvorio.nabu.AppTestSupport;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PostRepositoryTest extends AppTestSupport {

    /**
     * url and title are made from the slug and content is empty; categories is pasted raw between
     * the brackets, so an empty string gives an empty array.
     */
    private static String post(int id, String slug, String categories) {
        return "{\"id\": " + id + ", \"url\": \"https://labelcheck.example/" + slug + "/\", \"slug\": \"" + slug
                + "\", \"title\": \"" + slug + "\", \"content\": \"\", \"categories\": [" + categories + "]}";
    }

    /**
     * isCancelled turns true once onPost has run cancelAfter times: with 1 it is true after the
     * first post, with Integer.MAX_VALUE never in practice.
     */
    private static PostRepository.PostImportCallbacks callbacks(int cancelAfter) {
        return new PostRepository.PostImportCallbacks() {
            int posts;

            @Override
            public void onPost(Post post) {
                posts++;
            }

            @Override
            public boolean isCancelled() {
                return posts >= cancelAfter;
            }
        };
    }

    @Test
    public void importKeepsTheFirstCategoryNameAndStoresOnlyWholeRuns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PostRepository repository = PostRepository.getInstance(context);
        String json = "{\"posts\": [" + post(1, "a", "{\"id\": 3, \"title\": \"Lebensmittel\"}") + ", "
                + post(2, "b", "{\"id\": 3, \"title\": \"Nahrung\"}, {\"id\": 5, \"title\": \"Textilien\"}") + "]}";
        List<Post> posts = repository.processJSONData(json, callbacks(Integer.MAX_VALUE));
        assertEquals(2, posts.size());
        TreeMap<String, String> categories = repository.allCategories();
        // Category 3 appears twice, first as Lebensmittel and then as Nahrung; the first name is
        // kept, and the TreeMap orders by name, so Lebensmittel comes before Textilien.
        assertEquals("{Lebensmittel=3, Textilien=5}", categories.toString());
        assertEquals(json, context.getSharedPreferences("JSON", 0).getString(PostRepository.PREFERENCE_KEY_JSON, null));

        // A cancelled run returns null and leaves the earlier lists and the stored JSON.
        String other = "{\"posts\": [" + post(7, "c", "") + ", " + post(8, "d", "") + "]}";
        assertNull(repository.processJSONData(other, callbacks(1)));
        // assertSame rather than assertEquals: the repository must still hand out the very list
        // and map of the first run.
        assertSame(posts, repository.allLogos());
        assertSame(categories, repository.allCategories());
        assertEquals(json, context.getSharedPreferences("JSON", 0).getString(PostRepository.PREFERENCE_KEY_JSON, null));

        // A post without its slug fails the whole import.
        String broken = "{\"posts\": [" + post(9, "e", "").replace("\"slug\": \"e\", ", "") + "]}";
        assertThrows(JSONException.class, () -> repository.processJSONData(broken, callbacks(Integer.MAX_VALUE)));
        assertSame(posts, repository.allLogos());
    }

    @Test
    public void brokenZipUnpacksToNull() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            byte[] page = new byte[4096];
            Arrays.fill(page, (byte) 'x');
            zip.write(page);
        }
        // Keeping 40 bytes cuts the stream long before the 4096-byte page and the zip's closing
        // records end.
        byte[] truncated = Arrays.copyOf(bytes.toByteArray(), 40);
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // Both forms must answer null: the stream form on the cut bytes, and the path form on a
        // zip file that doesn't exist.
        assertNull(new Decompress("", "").unpackZip(new ByteArrayInputStream(truncated), folder.getPath()));
        assertNull(new Decompress("/missing.zip", folder.getPath()).unpackZip());
    }
}
