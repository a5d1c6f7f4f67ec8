/*
 * The activity has no layout: onCreate picks a camera, runs a preview on an offscreen texture, and
 * asks for one shot. The picture callback writes the JPEG, releases the camera and finishes, so
 * the activity ends once the file is saved or the camera fails.
 */
package com.cyvenia.applockagent;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Photographs whoever got the lock wrong with the front camera, and saves the JPEG in the app's files.
public class TakePic extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays 0 when no camera faces front, so the first camera is used; with cameras 0 (back)
        // and 1 (front), the loop stops at 1 and camera 1 is opened.
        int front = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                front = i;
                break;
            }
        }
        try {
            Camera camera = Camera.open(front);
            // takePicture needs a running preview, and a SurfaceTexture gives it a target that is
            // never shown.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {

                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // The millisecond timestamp gives each shot its own name in the files
                    // directory.
                    File file = new File(getFilesDir(), "intruder_" + System.currentTimeMillis() + ".jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    } catch (IOException e) {
                        Utils.log();
                    }
                    // These run after a failed write too, so the activity still ends.
                    camera.release();
                    finish();
                }
            });
        } catch (Exception e) {
            // Any failure to open or start the camera ends the activity without a picture.
            Utils.log();
            finish();
        }
    }
}
