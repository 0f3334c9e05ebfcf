/* Stand-in for CameraX (not served by the registry; these machines have no camera): only the members the app calls. */
package androidx.camera.core;

/** No camera frames are drawn: the surface provider is only kept. */
public class Preview extends UseCase {

    public interface SurfaceProvider {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
