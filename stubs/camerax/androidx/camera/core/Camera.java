/* Stand-in for CameraX (not served by the registry; these machines have no camera): only the members the app calls. */
package androidx.camera.core;

public class Camera {
    private final CameraControl mControl = new CameraControl();

    public CameraControl getCameraControl() {
        return mControl;
    }
}
