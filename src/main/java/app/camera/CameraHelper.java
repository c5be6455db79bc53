/*
 * Picks and opens an android.hardware.Camera. A non-negative id is used as given when it is below
 * the camera count, and a negative id selects the first back-facing camera, or 0 if there is none.
 * openCamera returns null whenever findCameraId yields -1.
 */
package app.camera;

import android.hardware.Camera;

import io.sentry.android.core.SentryLogcatAdapter;

public abstract class CameraHelper {
    private static final String TAG = "x4.a";

    public static int findCameraId(int desiredCameraId) {
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            SentryLogcatAdapter.w(TAG, "No cameras!");
            return -1;
        }

        boolean explicitRequest = desiredCameraId >= 0;

        int cameraId;

        if (explicitRequest) {

            cameraId = desiredCameraId;
        } else {

            cameraId = 0;
            for (int i = 0; i < numCameras; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
        }

        // With two cameras, a request of 5 returns -1 and a request of 1 returns 1.
        if (cameraId < numCameras) {

        } else if (explicitRequest) {
            return -1;
        } else {
            cameraId = 0;
        }

        return cameraId;
    }

    public static Camera openCamera(int desiredCameraId) {
        int cameraId = findCameraId(desiredCameraId);
        if (cameraId == -1) {
            return null;
        } else {
            return Camera.open(cameraId);
        }
    }
}
