/*
 * A SurfaceView that acts as its own holder callback and drives a Camera owned by the caller.
 * Creating the surface attaches the camera and starts the preview; a change to the surface stops
 * the preview and runs the same steps again. Destruction does nothing, so stopping and releasing
 * the camera is left to the caller.
 */
package com.prinoto.specular;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview. Errors are thrown to the overriding caller, which shows its alert.
 */
public class CameraPreviewSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera mCamera;

    public CameraPreviewSurfaceView(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            // The callback signature can't throw IOException, so it is rethrown unchecked.
            throw new RuntimeException(exception);
        }
        mCamera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        // The preview is stopped before the display is attached again, then restarted with the new
        // surface size or format.
        mCamera.stopPreview();
        surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}
}
