/*
 * Static helpers with no shared state; each takes what it needs (a Context, an Activity, a Camera)
 * as an argument. They cover network and screen-reader checks through system services, a
 * minutes:seconds label, key/value inversion of string maps, and the rotation math that lines a
 * camera preview and its JPEGs up with the screen.
 */
package com.prinoto;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Surface;
import android.view.accessibility.AccessibilityManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Utils {

    /**
     * getActiveNetworkInfo gives null when there is no network, so the null check turns that case
     * into false instead of a crash; a network that exists but is still connecting also gives
     * false.
     */
    public static boolean isNetworkOn(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True while an accessibility service that explores by touch (such as TalkBack) is on.
     */
    public static boolean isScreenReaderRunning(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager.isEnabled() && accessibilityManager.isTouchExplorationEnabled();
    }

    /**
     * Player label: 75000 ms gives "1:15".
     */
    public static String getTimeString(int millis) {
        // Integer division drops the leftover milliseconds, so 75999 ms still shows "1:15".
        // Minutes are never folded into hours: 3700000 ms is 3700 s, which shows as "61:40".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Values become keys. When two keys share a value, only the entry iterated last survives, and
     * HashMap iteration order is unspecified, so which key wins is not fixed.
     */
    public static HashMap<String, String> reverseHashMap(HashMap<String, String> map) {
        HashMap<String, String> reversed = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            reversed.put(entry.getValue(), entry.getKey());
        }
        return reversed;
    }

    /**
     * Entries iterate in ascending key order, so when values repeat the largest original key wins.
     * The result is sorted by the former values.
     */
    public static TreeMap<String, String> reverseTreeMap(TreeMap<String, String> map) {
        TreeMap<String, String> reversed = new TreeMap<String, String>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            reversed.put(entry.getValue(), entry.getKey());
        }
        return reversed;
    }

    /**
     * Turns the preview to match the screen's rotation and sets the rotation that the taken JPEG
     * carries; the caller applies the parameters.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera, Camera.Parameters parameters) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        // ROTATION_0 matches no case and leaves degrees at 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, so its angle is negated after the sum.
            // Sensor 270 on a display at 90: (270+90)%360 = 0, and (360-0)%360 = 0. The outer %
            // keeps a sum of 0 from giving 360.
            result = (360 - (info.orientation + degrees) % 360) % 360;
            // The saved JPEG is not mirrored, so it uses the unmirrored difference. Sensor 270
            // with display 90 gives (270-90+360)%360 = 180.
            parameters.setRotation((info.orientation - degrees + 360) % 360);
        } else {
            // Adding 360 before % keeps the result non-negative. A sensor at 90 gives 90 in
            // portrait (degrees 0) and 0 in landscape (degrees 90).
            result = (info.orientation - degrees + 360) % 360;
            parameters.setRotation(result);
        }
        camera.setDisplayOrientation(result);
    }
}
