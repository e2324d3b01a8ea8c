/*
 * Switches the live camera between the negative color effect and no effect when its switch flips.
 * It does nothing while no scanner or camera is open, or when the camera lists no color effects.
 */
package app.listeners;

import android.hardware.Camera;
import android.widget.CompoundButton;

import app.barcode.scan.listeners.detect.camera.CameraHolder;

import net.quatavik.android.barcode2win.MainActivity;

public final class ColorEffectListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;

    public ColorEffectListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CameraHolder holder = this.activity.scanner;
        if (holder != null) {
            Camera camera = holder.camera;
            if (camera != null) {
                // getParameters returns a snapshot, and the change takes effect only once it is
                // passed back through setParameters below.
                Camera.Parameters params = camera.getParameters();
                if (params.getSupportedColorEffects() != null) {
                    // Checking the switch on a camera without the negative effect falls through to
                    // EFFECT_NONE.
                    if (isChecked
                            && params.getSupportedColorEffects().contains(Camera.Parameters.EFFECT_NEGATIVE)) {
                        params.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
                    } else {
                        params.setColorEffect(Camera.Parameters.EFFECT_NONE);
                    }
                    holder.camera.setParameters(params);
                }
            }
        }
    }
}
