/*
 * Uploads a photo file to an image service in the background while a full-height dialog covers the
 * activity, then maps the service's reply to a known post. onPreExecute shows the dialog and
 * doInBackground posts the file path through HttpRequester. onPostExecute dismisses the dialog,
 * reads the numeric id from the JSON reply and passes the matching post from PostRepository, or
 * null, to the activity's cameraUploadFinished. The running flag, cleared by the dialog's cancel
 * button, gates both the request and the delivery of its result.
 */
package com.torvorio.nabu.tasks;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.Button;

import com.torvorio.nabu.NabuActivity;
import com.torvorio.nabu.R;
import com.torvorio.nabu.utils.Logger;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadImageTask extends AsyncTask<Object, String, JSONObject> {

    /**
     * Held weakly so the task does not keep the activity alive; each use has to handle null.
     */
    private WeakReference<NabuActivity> mActivity;

    private HttpRequester httpRequester;
    private PostRepository postRepository;
    private Dialog pDialog;
    /**
     * Written on the main thread by onCancelled and read in doInBackground, hence volatile.
     */
    private volatile boolean running = true;

    public UploadImageTask(NabuActivity activity) {
        mActivity = new WeakReference<>(activity);
        httpRequester = new HttpRequester(activity);
        postRepository = PostRepository.getInstance(activity);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog(getActivity());
    }


    @Override
    protected JSONObject doInBackground(Object... objects) {
        // Checked only once, before the request starts; objects[0] must be a File.
        if (running) {
            File file = (File) objects[0];
            return httpRequester.postImageRequest("https://upload-service.example/image/upload", file.getPath());
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        NabuActivity activity = getActivity();
        // A destroyed activity has already dropped the dialog's window, and dismiss would throw.
        if (activity != null && !activity.isDestroyed()) {
            pDialog.dismiss();
        }
        int postId = -1;
        try {
            Logger.d("UploadImageTask", "Result: " + jsonObject.toString());
            // The id arrives as a string; a null reply, a missing key or a non-numeric value
            // leaves postId at -1.
            postId = Integer.parseInt(jsonObject.getString("id"));
        } catch (JSONException | NumberFormatException |NullPointerException ex) {
            Logger.d("UploadImageTask", ex.getClass().getSimpleName() + " " + ex.getMessage(), ex);
        } finally {
            // Runs even after a parse failure, so the activity always gets a result unless the
            // dialog's cancel button cleared running or the activity is gone.
            if (running && activity != null) {
                activity.cameraUploadFinished(findLogoItem(postId));
            }
        }
    }

    /**
     * The -1 left by a failed parse maps to null; otherwise a linear search over the repository's
     * posts returns the first one with that id, or null.
     */
    private Post findLogoItem(int id) {
        if (id < 0) {
            return null;
        }
        return postRepository.allLogos().stream().filter(logoItem -> logoItem.id == id).findFirst().orElse(null);
    }

    private void showProgressDialog(final NabuActivity activity) {
        if (activity == null)
            return;
        pDialog = new Dialog(getActivity(), R.style.FullHeightDialog);
        pDialog.setContentView(R.layout.dialog_image_upload);
        // Back presses and outside taps are disabled, so the cancel button is the only way to
        // close the dialog.
        pDialog.setCancelable(false);
        pDialog.setCanceledOnTouchOutside(false);
        Drawable drawable = new ColorDrawable(getActivity().getResources().getColor(R.color.white));
        drawable.setAlpha(220);
        pDialog.getWindow().setBackgroundDrawable(drawable);
        Button cancelButton = pDialog.findViewById(R.id.dialog_image_upload_abbrechen);
        // Calls onCancelled directly rather than cancel(), so the AsyncTask itself keeps running;
        // only the running flag stops a not-yet-started request and keeps the result from reaching
        // the activity.
        cancelButton.setOnClickListener(view -> onCancelled());
        pDialog.show();
    }

    private NabuActivity getActivity () {
        return mActivity.get();
    }

    @Override
    protected void onCancelled() {
        pDialog.dismiss();
        running = false;
        super.onCancelled();
    }

    /**
     * Decodes the image at a power-of-two sample size, rotates it 90 degrees and keeps a central
     * band. Halving stops once another halving would bring either side under 600: a 4000x3000
     * image gets inSampleSize 4, about 1000x750, which is 750x1000 after rotation and crops to
     * 450x500 starting at (150, 230).
     */
    private Bitmap cropImage(byte[] data) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length,options);
        Bitmap bitmap;
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        while (true) {
            if (width / 2 < 600 || height / 2 < 600) {
                break;
            }
            width /= 2;
            height /= 2;
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        int croppedLeft = (int) (rotatedBitmap.getWidth() * 0.2);
        int croppedTop = (int) (rotatedBitmap.getHeight() * 0.23);
        int croppedW =  (int) (rotatedBitmap.getWidth() - rotatedBitmap.getWidth() * 0.4);
        int croppedH = (int) (rotatedBitmap.getHeight() - rotatedBitmap.getHeight() * 0.5);
        Bitmap croppedBitmap = Bitmap.createBitmap(rotatedBitmap, croppedLeft, croppedTop, croppedW,croppedH);
        // createBitmap may return its source unchanged, so the rotated bitmap is recycled only
        // when a new one was made.
        if (croppedBitmap != rotatedBitmap) {
            rotatedBitmap.recycle();
        }
        return croppedBitmap;
    }
}
