/*
 * Opens the first back-facing camera on a background thread with the legacy Camera API and sets it
 * up before handing it back. Once the camera is open, it picks a 4:3 picture size of at most 12
 * megapixels, sets the display orientation for the activity, asks for auto flash,
 * continuous-picture focus, auto antibanding and JPEG quality 75, and applies everything with one
 * setParameters call. The chosen camera index is kept in mCameraID. If opening fails, the task
 * cancels itself and returns null, so AsyncTask calls onCancelled instead of onPostExecute.
 */
package com.prinoto.specular;

import android.app.Activity;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.prinoto.Utils;

import java.util.List;

class StartCameraAsyncTask extends AsyncTask<Void, Void, Camera> {

    private static final String TAG = "BS_StartCameraAsyncTask";
    private Activity mActivity;
    /**
     * Stays -1 if no camera reports CAMERA_FACING_BACK.
     */
    protected int mCameraID = -1;

    public StartCameraAsyncTask(Activity act) {
        super();

        mActivity = act;

    }

    @Override
    protected Camera doInBackground(Void... voids) {
        Camera c = null;
        try {
            int nCam = Camera.getNumberOfCameras();
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < nCam; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mCameraID = i;
                    break;
                }
            }

            Log.d(TAG,"Opening camera #"+mCameraID+" ("+nCam+" available cameras on this device)");
            // Camera.open throws a RuntimeException if the camera is in use; the catch below
            // leaves c null.
            c = Camera.open(mCameraID);
        } catch (Exception e) { //RuntimeException if another process holds the lock on the camera
            Log.e(TAG,"Error while opening camera: "+e.getMessage());
            e.printStackTrace();
        }

        // Set desired resolution
        if (c != null) {
            Camera.Parameters params = c.getParameters();
            List<Camera.Size> sizes = params.getSupportedPictureSizes();
            for (Camera.Size s : sizes) {
                // The error is the relative distance from 4:3. For example, 4000x3000 gives 1.333
                // and an error of 0, while 1920x1080 gives 1.778 and an error of about 0.33, so it
                // is skipped.
                float aspect_ratio=(float) s.width/s.height;
                // Relative distance from the 4:3 aspect ratio
                float err=Math.abs(3.0f*aspect_ratio/4.0f-1.0f);
                double break_at = 0.0001;
                if (err<break_at) {
                    int max_size = 12; // In Mpixels
                    // Integer division truncates, so 4032x3024 (about 12.19 MP) counts as 12 and
                    // passes the limit below.
                    int image_size = (int) ((double) s.height * s.width / 1000000);
                    // The first 4:3 size within the limit, in the order the driver lists them,
                    // wins; if none qualifies, the camera keeps its default picture size.
                    if (image_size<=max_size){
                        Log.d(TAG, "Camera size: " + s.height + "x" + s.width + " w/h:" + (float) s.width / s.height);
                        params.setPictureSize(s.width, s.height);
                        break;
                    }

                }
            }

            // Given the activity, the camera index and the parameters so the preview rotation can
            // match the screen.
            Utils.setCameraDisplayOrientation(mActivity,mCameraID,c,params);

            List<String> l=params.getSupportedFlashModes();

            // A null list means the driver reports no flash modes at all; in that case, or when
            // auto is missing, the current mode is kept and only a log line is written.
            if ((l!=null) && (l.contains(Camera.Parameters.FLASH_MODE_AUTO)))
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            else
            {
                String s;
                s="FLASH_MODE_AUTO not supported";
                if (l==null)
                    s=s+". No supported modes.";
                else
                    s=s+". Supported modes: "+TextUtils.join(", ",l);
                Log.e(TAG, s);
            }

            l=params.getSupportedFocusModes();

            // Continuous-picture focus is used when available; otherwise the driver's focus mode
            // is kept.
            if ((l!=null) && (l.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else
            {
                String s;
                s="FOCUS_MODE_CONTINUOUS_PICTURE not supported";
                if (l==null)
                    s=s+". No supported modes.";
                else
                    s=s+". Supported modes: "+TextUtils.join(", ",l);
                Log.e(TAG, s);
            }

            l=params.getSupportedAntibanding();
            if ((l!=null) && (l.contains(Camera.Parameters.ANTIBANDING_AUTO)))
                params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
            else
            {
                String s;
                s="ANTIBANDING_AUTO not supported";
                if (l==null)
                    s=s+". No supported modes.";
                else
                    s=s+". Supported modes: "+TextUtils.join(", ",l);
                Log.e(TAG, s);

            }

            params.setJpegQuality(75);
            // None of the earlier set calls reach the driver until this single setParameters call.
            c.setParameters(params);


            return c;
        }
        else
            this.cancel(true);
        // Reached only when opening failed; cancel(true) above makes AsyncTask skip onPostExecute.
        return null;
    }

    @Override
    protected void onPostExecute(Camera cam) {
        super.onPostExecute(cam);
        // Only runs for a task that was not cancelled, so the camera here is the one opened above.
        Log.i(TAG,"Camera object successfully started");
    }
}
