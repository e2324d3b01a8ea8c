/*
 * Turns the camera light on or off from a switch and changes the scene mode with it; it does
 * nothing while no scanner or camera is open. Each mode is set only after checking that the camera
 * lists it, and every change is written back in one setParameters call at the end.
 */
package app.listeners;

import android.hardware.Camera;
import android.widget.CompoundButton;

import app.barcode.scan.listeners.detect.camera.CameraHolder;

import net.quatavik.android.barcode2win.MainActivity;

public final class TorchToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public TorchToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CameraHolder holder = this.activity.scanner;
        if (holder != null) {
            Camera camera = holder.camera;
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                if (isChecked) {
                    // Light on: a camera that offers the barcode scene is moved to the auto scene.
                    // The torch is then chosen, with FLASH_MODE_ON as the fallback, and with
                    // neither mode the flash is left as it is.
                    if (params.getSupportedSceneModes() != null
                            && params.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_BARCODE)) {
                        params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                    }

                    if (params.getSupportedFlashModes() != null
                            && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else if (params.getSupportedFlashModes() != null
                            && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON)) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    }
                } else {
                    // Light off: the flash goes off only on cameras that offered one of the two
                    // light modes, and the barcode scene is restored where it is supported.
                    if (params.getSupportedFlashModes() != null
                            && (params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH) || params
                            .getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON))) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    if (params.getSupportedSceneModes() != null
                            && params.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_BARCODE)) {
                        params.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
                    }
                }

                holder.camera.setParameters(params);
            }
        }
    }
}
