/* Stand-in for CameraX (not served by the registry; these machines have no camera): only the members the app calls. */
package androidx.camera.core;

import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public class CameraControl {

    /** Focus completes at once. */
    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        ResolvableFuture<FocusMeteringResult> future = ResolvableFuture.create();
        future.set(new FocusMeteringResult());
        return future;
    }
}
