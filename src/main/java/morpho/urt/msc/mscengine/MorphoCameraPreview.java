/*
 * Shows the camera preview on a SurfaceView and ties the camera to the surface's life: creating
 * the surface starts the preview if the engine has readied the camera and enables a rotation
 * listener, and destroying it stops the preview and clears the overlay. When the rotation listener
 * sees a new display orientation, updateLayout re-applies the orientation and the preview size and
 * gives the preview and the overlay the same centred size so they stay aligned. releaseCamera
 * detaches and releases the engine's camera.
 */
package morpho.urt.msc.mscengine;

import android.content.Context;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

class MorphoCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    boolean autoFocus = false;
    boolean cameraOpen = false;
    SurfaceHolder holder;
    private OrientationEventListener orientationListener = null;
    private Camera.PreviewCallback previewCallback;
    boolean previewRunning = false;
    boolean surfaceReady = false;
    final MorphoSurfaceView owner;

    MorphoCameraPreview(MorphoSurfaceView surfaceView, Context context, Camera.PreviewCallback previewCallback) {
        super(context);
        this.owner = surfaceView;
        this.previewCallback = previewCallback;
        this.holder = getHolder();
        this.holder.addCallback(this);
        // Newer Android versions ignore this setting.
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Detect screen rotation
        this.orientationListener = new OrientationEventListener(context) {
            public void onOrientationChanged(int orientation) {
                // This fires for every sensor change; the layout is only recomputed when the
                // computed display orientation differs from the engine's stored one.
                if (MSCEngine.getEngine().computeDisplayOrientation() != MSCEngine.getEngine().displayOrientation) {
                    updateLayout(MorphoCameraPreview.this.holder);
                }
            }
        };
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The preview starts here only if the engine already asked for it; otherwise the surface
        // stays idle.
        if (MSCEngine.previewState == MSCEngine.StatePreview.STARTED) {
            // startPreview also re-attaches the frame callback and marks the engine IS_START.
            MSCEngine.getEngine().startPreview(holder);
        }
        this.owner.MorphoSurfaceViewInitDone();
        // The listener runs only while the preview surface exists; surfaceDestroyed disables it.
        this.orientationListener.enable();
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        this.orientationListener.disable();
        // The preview is stopped while the surface is still valid, and the overlay is cleared so
        // stale boxes do not remain.
        MSCEngine.getEngine().stopPreview();
        this.owner.clearOverlay();
    }

    /**
     * Size changes don't relayout; layout only follows display orientation changes.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    void updateLayout(SurfaceHolder holder) {
        // Orientation is updated first so that displayOrientation matches the screen, which also
        // keeps the listener from calling this again for the same rotation.
        MSCEngine.getEngine().updateOrientation();
        MSCEngine.getEngine().updateCameraParameters();
        // findPreviewSize gets the view's size; when it returns null the layout is left as it is.
        Camera.Size previewSize = this.owner.findPreviewSize(MorphoSurfaceView.instance.getWidth(), MorphoSurfaceView.instance.getHeight());
        if (previewSize != null) {
            RelativeLayout.LayoutParams newLayoutParams = new RelativeLayout.LayoutParams(previewSize.width, previewSize.height);
            // The same rule that onMeasure sets
            newLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.owner.cameraPreview.setLayoutParams(newLayoutParams);
            // Giving the overlay the same parameters keeps its canvas the size of the preview,
            // which the overlay's coordinate mapping relies on.
            this.owner.overlayView.setLayoutParams(newLayoutParams);
        }
    }

    final void releaseCamera() {
        try {
            if (MSCEngine.getEngine().camera != null) {
                // The frame callback is detached before release so that no frame reaches a
                // released camera. Nulling the field makes a second call do nothing; any exception
                // is ignored.
                MSCEngine.getEngine().camera.setPreviewCallback(null);
                // Removing the callback keeps later surface events from reaching this object once
                // the camera is gone.
                getHolder().removeCallback(this);
                MSCEngine.getEngine().camera.release();
                MSCEngine.getEngine().camera = null;
            }
        } catch(Exception e) {}
    }
}
