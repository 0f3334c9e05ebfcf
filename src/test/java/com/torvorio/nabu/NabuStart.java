package com.torvorio.nabu;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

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
        // The host's part: the phone is on Wi-Fi.
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        NabuActivity activity = Robolectric.buildActivity(NabuActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridview);
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && !(loaded(grid) && grid.getCount() > 5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }

        ActionBar bar = activity.getSupportActionBar();
        System.out.println("Title: " + bar.getTitle());
        for (int i = 0; i < bar.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + bar.getTabAt(i).getText()
                    + (bar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
        }
        for (int i = 0; i < grid.getCount(); i++) {
            System.out.println("Grid: " + ((com.torvorio.nabu.tasks.Post) grid.getItemAtPosition(i)).title);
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
