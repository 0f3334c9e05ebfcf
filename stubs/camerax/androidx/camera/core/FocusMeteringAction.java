/* Stand-in for CameraX (not served by the registry; these machines have no camera): only the members the app calls. */
package androidx.camera.core;

public class FocusMeteringAction {

    public static class Builder {
        public Builder(MeteringPoint point) {
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
