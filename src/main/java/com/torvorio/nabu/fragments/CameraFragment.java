/*
 * Shows a back-camera preview and lets the user take a photo that can then be uploaded. Setup runs
 * from onResume only when the activity reports this fragment as current, or from onTabSelected.
 * setupCamera asks for the camera permission if needed; otherwise it waits on the activity's
 * shared provider future, then binds preview and capture to the view's lifecycle. mCamera doubles
 * as the "already bound" flag and is cleared with each new view. Tapping the preview focuses
 * there, and pressing the capture button writes a JPEG to a fixed cache file, after which a dialog
 * offers to pass it to UploadImageTask.
 */
package com.torvorio.nabu.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.core.content.res.ResourcesCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.torvorio.nabu.R;
import com.torvorio.nabu.tasks.UploadImageTask;
import com.torvorio.nabu.utils.Logger;

import de.torvorio.utils.Connectivity;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class CameraFragment extends BaseFragment  {

    private final static int CAMERA_PERMISSIONS_REQUEST = 1;
    /**
     * One fixed path, image.jpg in the cache dir, set in onAttach. Every capture writes to this
     * same file, and the upload sends it.
     */
    private File imageFile;
    private ProcessCameraProvider cameraProvider;
    private PreviewView mPreview;
    private Camera mCamera;
    private View mCameraView;
    private ImageCapture imageCapture;
    /**
     * Set when the user refuses in the system dialog. While true, setupCamera neither asks again
     * nor shows the rationale, until onTabSelected clears it.
     */
    private boolean cameraPermissionsWereDenied = false;

    public CameraFragment() {
        // Required empty public constructor
    }

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells BaseFragment.addWebView to replace the camera_page container.
        mainLayoutID = R.id.camera_page;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        File dir = activity.getCacheDir();
        String path = dir.getPath();
        imageFile = new File(path, "image.jpg");
    }

    /**
     * Resuming alone does not open the camera. Setup runs only when the activity reports this
     * fragment as current; otherwise it waits for onTabSelected.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this != this.nabuActivity.getCurrentFragment()) {
            // we're not active
            return;
        }
        onBecameActive();
    }

    private void onBecameActive() {
        setupCamera();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The old view's binding ended with its lifecycle, so the new view must be bound again.
        mCamera = null;
        // Inflate the layout for this fragment
        mCameraView = inflater.inflate(R.layout.fragment_camera, container, false);
        return mCameraView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The preview and capture use cases share the PreviewView's ViewPort, so the saved photo is
     * cropped to what the preview shows. Both are bound to the view lifecycle owner, so CameraX
     * releases them when the view is destroyed. The touch listeners are attached only after
     * bindToLifecycle returns, so the capture button cannot reach takePicture while imageCapture
     * is still null.
     */
    private void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {

        mPreview = mCameraView.findViewById(R.id.camera_preview);
        Preview previewUseCase = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        previewUseCase.setSurfaceProvider(mPreview.getSurfaceProvider());

        ViewPort viewPort = mPreview.getViewPort();

        // The target is 1280x960 (4:3), and CameraX may pick the closest supported size. JPEG
        // quality is 80 of 100, and rotation follows the display at bind time.
        imageCapture = new ImageCapture.Builder()
                .setTargetRotation(mPreview.getDisplay().getRotation())
                .setTargetResolution(new Size(1280, 960))
                .setJpegQuality(80)
                .build();

        // Build UseCaseGroup
        UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                .addUseCase(previewUseCase)
                .addUseCase(imageCapture)
                .setViewPort(viewPort)
                .build();

        mCamera = cameraProvider.bindToLifecycle(getViewLifecycleOwner(), cameraSelector, useCaseGroup);

        // Locks the activity to portrait once the camera is bound.
        nabuActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // set the LISTENERS
        mPreview.setOnTouchListener(this::onPreviewTouch);

        View button = mCameraView.findViewById(R.id.camera_button_capture);
        button.setOnTouchListener(this::onCaptureButtonTouch);
    }

    /**
     * Only the first result is read, since a single permission is requested. An empty array means
     * the dialog was cancelled and leaves the flag as it was. A grant clears the flag; binding
     * then waits for the next onResume or onTabSelected.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length < 1) {
            // If request is cancelled, the result arrays are empty.
            return;
        }

        // Platform results are PERMISSION_GRANTED or PERMISSION_DENIED, so any value other than
        // DENIED counts as granted.
        boolean granted = grantResults[0] != PackageManager.PERMISSION_DENIED;
        cameraPermissionsWereDenied = !granted;
    }

    private void setupCamera() {
        // mCamera is set by a successful bind, so later calls for the same view bind nothing again.
        if (mCamera != null) return;

        // Any result other than GRANTED, including an app-op denial reported by PermissionChecker,
        // takes the request path.
        if (PermissionChecker.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (cameraPermissionsWereDenied) {
                // the user has denied (or previously denied) again
                // further steps would show the system dialog again, that we don't want
                return;
            }
            // True after an earlier refusal, unless the user chose not to be asked again. In that
            // case the rationale dialog comes first and its OK button issues the request. It gets
            // no abort listener, so only OK is wired.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // We should show an explanation to the user to WHY we need the permission.
                showDialog(R.layout.dialog_camera_permissions, (dialog, which) -> {
                    dialog.dismiss();
                    requestCameraPermissions();
                }, null);
            } else {
                requestCameraPermissions();
            }
            return;
        }

        // You can use the API that requires the permission.
        nabuActivity.cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = nabuActivity.cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException e) {
                Toast.makeText(nabuActivity, R.string.start_camera_failed, Toast.LENGTH_LONG).show();
            }
        }, ContextCompat.getMainExecutor(nabuActivity));
    }

    private void requestCameraPermissions() {
        requestPermissions(new String[]{ Manifest.permission.CAMERA }, CAMERA_PERMISSIONS_REQUEST);
    }

    /**
     * Runs after CameraX reports the file as written. The dialog cannot be cancelled by Back or an
     * outside touch, so the user must pick upload or abort.
     */
    private void onImageSaved() {
        if (imageFile.exists()) {
            Dialog dialog = showDialog(R.layout.dialog_camera,
                    (uploadDialog, which) -> {
                        // Upload the image to webserver
                        new UploadImageTask(nabuActivity).execute(imageFile);
                        uploadDialog.dismiss();
                    },
                    (abortDialog, which) -> {
                        abortDialog.dismiss();
                    });
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * A single callback object serves every capture. Both methods run on the main executor passed
     * in takePicture, so the toast and the dialog are shown on the UI thread.
     */
    private final ImageCapture.OnImageSavedCallback onImageSavedCallback = new ImageCapture.OnImageSavedCallback() {
        @Override
        public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
            CameraFragment.this.onImageSaved();
        }

        @Override
        public void onError(@NonNull ImageCaptureException exception) {
            Toast.makeText(nabuActivity, R.string.take_picture_failed, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The result arrives asynchronously through onImageSavedCallback, not as a return value.
     */
    private void takePicture() {
        ImageCapture.OutputFileOptions outputOption =
                new ImageCapture.OutputFileOptions.Builder(imageFile).build();
        imageCapture.takePicture(
                outputOption, ActivityCompat.getMainExecutor(nabuActivity),
                onImageSavedCallback);

    }

    private void playShutterSound() {
        AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    /**
     * Builds a full-height dialog over a white background with alpha 220 of 255, about 86 percent
     * opaque. A button is wired only when its listener is non-null, and then the layout must
     * contain dialog_camera_ok or dialog_camera_abbrechen, or findViewById returns null. Listeners
     * receive the dialog itself and must dismiss it themselves.
     */
    private Dialog showDialog(int layoutID, DialogInterface.OnClickListener okButtonClicked, DialogInterface.OnClickListener abortButtonClicked) {
        final Dialog dialogScreen = new Dialog(requireActivity(), R.style.FullHeightDialog);
        dialogScreen.setContentView(layoutID);
        Drawable d = new ColorDrawable(ResourcesCompat.getColor(getResources(), R.color.white, null));
        d.setAlpha(220);

        dialogScreen.getWindow().setBackgroundDrawable(d);

        // set listeners
        if (okButtonClicked != null) {
            Button yesBtn = dialogScreen.findViewById(R.id.dialog_camera_ok);
            yesBtn.setOnClickListener(view -> {
                okButtonClicked.onClick(dialogScreen, DialogInterface.BUTTON_POSITIVE);
            });
        }
        if (abortButtonClicked != null) {
            Button noBtn = dialogScreen.findViewById(R.id.dialog_camera_abbrechen);
            noBtn.setOnClickListener(view -> {
                abortButtonClicked.onClick(dialogScreen, DialogInterface.BUTTON_NEGATIVE);
            });
        }
        dialogScreen.show();
        return dialogScreen;
    }


    /**
     * A zero-length AlphaAnimation with fillAfter keeps the view drawn at the given alpha. The
     * view's own alpha property stays unchanged.
     */
    private void setAlpha(View view, float alpha) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
    }

    //
    // LISTENER
    //
    private boolean onPreviewTouch(View view, MotionEvent event) {
        // Only a touch-down starts focusing, and only once a camera is bound. The PreviewView's
        // factory maps view coordinates to a metering point. Returning false leaves the event
        // unconsumed, and the focus result is only logged.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        if (mCamera == null) {
            return false;
        }

        MeteringPoint p = mPreview.getMeteringPointFactory().createPoint(event.getX(), event.getY());
        ListenableFuture<FocusMeteringResult> future =
                mCamera.getCameraControl().startFocusAndMetering(
                        new FocusMeteringAction.Builder(p).build());
        future.addListener(() -> {
            try {
                FocusMeteringResult result = future.get();
                Logger.d("FocusAndMetering", "success: " + result.isFocusSuccessful());
            } catch (ExecutionException | InterruptedException e) {
                Logger.d("FocusAndMetering", "failure", e);
            }
        }, ContextCompat.getMainExecutor(view.getContext()));
        return false;
    }

    /**
     * With no network, a toast is shown and no photo is taken. Returning true on ACTION_DOWN makes
     * Android deliver the matching ACTION_UP, which restores the button from 0.4 to full alpha.
     * Other actions return false.
     */
    private boolean onCaptureButtonTouch(View view, MotionEvent event) {
        if (!Connectivity.isNetworkAvailable(nabuActivity)) {
            Toast.makeText(nabuActivity, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (Connectivity.isNetworkAvailable(nabuActivity)) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setAlpha(view, 0.4F);
                takePicture();
                playShutterSound();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                setAlpha(view, 1.0F);
            } else {
                return false;
            }
            return true;
        }
        Toast.makeText(nabuActivity, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Clears the denial flag so the permission request can appear again, then runs setup. Setup
     * returns at once if a camera is already bound.
     */
    public void onTabSelected() {
        cameraPermissionsWereDenied = false;
        onBecameActive();
    }
}
