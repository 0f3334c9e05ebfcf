/* Stand-in for CameraX (not served by the registry; these machines have no camera): only the members the app calls. */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;

/** Draws no camera frames. */
public class PreviewView extends FrameLayout {
    private final Preview.SurfaceProvider mSurfaceProvider = new Preview.SurfaceProvider() {
    };
    private final MeteringPointFactory mMeteringPointFactory = new MeteringPointFactory();

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return mSurfaceProvider;
    }

    public ViewPort getViewPort() {
        return new ViewPort();
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return mMeteringPointFactory;
    }
}
