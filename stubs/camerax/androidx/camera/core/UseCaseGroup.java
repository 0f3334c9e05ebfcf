/* Stand-in for CameraX (not served by the registry; these machines have no camera): only the members the app calls. */
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public class UseCaseGroup {
    private final List<UseCase> mUseCases;

    UseCaseGroup(List<UseCase> useCases) {
        mUseCases = useCases;
    }

    public static class Builder {
        private final List<UseCase> mUseCases = new ArrayList<>();

        public Builder addUseCase(UseCase useCase) {
            mUseCases.add(useCase);
            return this;
        }

        public Builder setViewPort(ViewPort viewPort) {
            return this;
        }

        public UseCaseGroup build() {
            return new UseCaseGroup(mUseCases);
        }
    }
}
