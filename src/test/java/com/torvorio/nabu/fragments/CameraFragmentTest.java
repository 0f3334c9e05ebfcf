package com.torvorio.nabu.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torvorio.nabu.AppTestSupport;
import com.torvorio.nabu.NabuActivity;
import com.torvorio.nabu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest extends AppTestSupport {

    @After
    public void clearScene() {
        System.clearProperty("nabu.camera.image");
    }

    private static void chooseTab(NabuActivity activity, int tab) {
        ActionBar bar = activity.getSupportActionBar();
        bar.selectTab(bar.getTabAt(tab));
        idle();
    }

    /**
     * The returned file is where the picture should be whether or not a capture happened, so
     * callers check its bytes or whether it exists; the down touch at 0 ms and the up touch at 10
     * ms both land at (5, 5).
     */
    private static File captureOnCameraTab(NabuActivity activity) {
        chooseTab(activity, 0);
        View capture = activity.findViewById(R.id.camera_button_capture);
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        capture.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        return new File(activity.getCacheDir(), "image.jpg");
    }

    /**
     * The newest dialog must be the upload confirmation shown after the capture; any other dialog
     * on top has no OK view and the click fails.
     */
    private static void confirmUpload() {
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_camera_ok).performClick();
    }

    @Test
    public void capturedLabelIsUploadedAndItsPageOpens() throws Exception {
        System.setProperty("nabu.camera.image", "stubs/server/images/gots.jpg");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NabuActivity activity = startWithServerPosts();
        chooseTab(activity, 0);
        // The same fragment gets a new view, as when a pager page is detached and attached again.
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment camera = activity.getCurrentFragment();
        fm.beginTransaction().detach(camera).commitNow();
        fm.beginTransaction().attach(camera).commitNow();
        File image = captureOnCameraTab(activity);
        // After the detach and attach, the capture must still write the whole scene file into
        // image.jpg.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/images/gots.jpg").toPath()), Files.readAllBytes(image.toPath()));
        confirmUpload();
        waitForPage(activity, "/gots/index.html");
        assertEquals("GOTS", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void unknownPictureOpensNichtsGefundenAndOfflineCaptureOnlyToasts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NabuActivity activity = startWithServerPosts();
        assertTrue(captureOnCameraTab(activity).length() > 0);
        confirmUpload();
        waitForPage(activity, "/nichts-gefunden/index.html");
        assertEquals("Nichts gefunden", activity.getSupportActionBar().getTitle());

        setNetwork(-1, 0);
        ActivityController<NabuActivity> offline = start();
        // The offline activity shares the app's cache folder, which still holds image.jpg from the
        // first capture; deleting it first means its absence afterwards shows that the offline
        // capture wrote nothing.
        assertTrue(new File(offline.get().getCacheDir(), "image.jpg").delete());
        assertFalse(captureOnCameraTab(offline.get()).exists());
        assertEquals(offline.get().getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionIsAskedWithRationaleAndADenialHoldsUntilTheTabIsChosenAgain() {
        ActivityController<NabuActivity> controller = start();
        NabuActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        chooseTab(activity, 0);
        // The first visit to the camera tab asks for the camera permission alone.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        idle();
        // After the denial, a pause and resume must not ask again: the last request is still the
        // very same object.
        assertSame(request, shadow.getLastRequestedPermission());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        chooseTab(activity, 1);
        chooseTab(activity, 0);
        // With a rationale due, leaving for tab 1 and coming back shows the rationale dialog and
        // makes no new request yet.
        assertSame(request, shadow.getLastRequestedPermission());
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());
        rationale.findViewById(R.id.dialog_camera_ok).performClick();
        idle();
        assertFalse(rationale.isShowing());
        // OK on the rationale dialog closes it and leads to a fresh request, a different object
        // from the first one.
        assertNotSame(request, shadow.getLastRequestedPermission());
    }
}
