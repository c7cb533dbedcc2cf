/*
 * Stand-in for the display system's part in a TextureView under Robolectric: once the view has a
 * size, its SurfaceTexture exists and the listener hears onSurfaceTextureAvailable, as on a phone
 * after the first frame is drawn. Detaching releases it through TextureView's own code.
 */
package standin;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

@Implements(TextureView.class)
public class PhoneTextureView extends ShadowTextureView {
    @RealObject private TextureView real;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Once the surface exists, a later size change does nothing here, while TextureView
        // resizes the texture's buffer and calls onSurfaceTextureSizeChanged.
        if (width <= 0 || height <= 0 || ReflectionHelpers.getField(real, "mSurface") != null) return;
        real.post(() -> {
            if (!real.isAttachedToWindow() || real.isAvailable()) return;
            SurfaceTexture texture = new SurfaceTexture(false);
            ReflectionHelpers.setField(real, "mSurface", texture);
            TextureView.SurfaceTextureListener listener = real.getSurfaceTextureListener();
            if (listener != null) listener.onSurfaceTextureAvailable(texture, real.getWidth(), real.getHeight());
        });
    }
}
