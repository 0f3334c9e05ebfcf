package com.torvorio.nabu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here, against the stand-in server of stubs/server:
 * prints the screen as text and draws the window to target/nabu-start.png. The plain test run
 * skips it (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NabuStart {

    @Test
    public void start() throws Exception {
        // Native graphics start on the main thread: when ImageLoader's decodes on AsyncTask's pool
        // threads come first, the native runtime can abort the JVM (JniConstants: Class not found).
        BitmapFactory.decodeFile("stubs/server/images/gots.jpg");

        // The host's part: the phone is on Wi-Fi.
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, 0);

        NabuActivity activity = Robolectric.buildActivity(NabuActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridview);
        AppTestSupport.waitFor("the server's posts and their images", () -> loaded(grid) && grid.getCount() > 5);

        ActionBar bar = activity.getSupportActionBar();
        System.out.println("Title: " + bar.getTitle());
        for (int i = 0; i < bar.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + bar.getTabAt(i).getText()
                    + (bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
        }
        for (String title : AppTestSupport.gridTitles(activity)) {
            System.out.println("Grid: " + title);
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/nabu-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + png.getAbsolutePath());
    }

    private static boolean loaded(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            android.widget.ImageView image = grid.getChildAt(i).findViewById(R.id.logo_item_image);
            if (image.getDrawable() == null) {
                return false;
            }
        }
        return grid.getChildCount() > 0;
    }
}
