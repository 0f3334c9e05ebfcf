/* Stand-in for CameraX (not served by the registry; these machines have no camera): only the members the app calls. */
package androidx.camera.core;

public class MeteringPointFactory {
    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint(x, y);
    }
}
