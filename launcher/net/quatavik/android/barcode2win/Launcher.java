// Starts MainActivity under Robolectric, the Android host here, doing only the host's and the
// device's part: the manifest's permissions granted, a back camera, media info for the sounds, and
// each image file given shown to the camera as a preview frame. Prints the log and the counter.
package net.quatavik.android.barcode2win;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a Robolectric test so the app's manifest, resources and shadows are loaded; main is the
 * way in from the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /* The test runs in Robolectric's own class loader: the images reach it as a property. */
    public static void main(String[] args) {
        System.setProperty("launcher.images", String.join(File.pathSeparator, args));
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    /** The host and the device: permissions, a back camera, sounds, then the activity and its surface. */
    public static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS fills requestedPermissions with every permission the manifest asks for,
        // and granting all of them lets the activity's permission checks pass.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back camera at id 0, which CameraHolder's search for a back-facing camera then
        // picks.
        ShadowCamera.addCameraInfo(0, back);
        // Every sound gets a 200 ms duration and no preparation delay, so players are ready at
        // once and a beep ends after 200 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric never creates a real surface, so without this call CameraSourcePreview would
        // not learn that its surface exists and the camera would not start.
        surfaceCreated(controller.get());
        return controller;
    }

    /** The preview's surface is ready: what the display does on a device. */
    public static void surfaceCreated(MainActivity activity) {
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.firePreview)).getChildAt(0);
        // Each callback on the holder, CameraSourcePreview among them, is told the surface now
        // exists.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** The camera sees the image, centred on white: one NV21 preview frame of the camera's size. */
    public static void show(MainActivity activity, BufferedImage image) {
        // The scanner must have an open camera, as it does after launch(); the preview size fixes
        // the frame's size.
        Camera camera = activity.scanner.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        BufferedImage frame = new BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = frame.createGraphics();
        g.fillRect(0, 0, size.width, size.height);
        // Shrinks the image to fit 90% of each side but never enlarges it: for a 640x480 preview,
        // a 1000x500 image gets min(0.576, 0.864) = 0.576 and is drawn at 576x288, while a 400x240
        // image gets min(1, 1.44) = 1 and keeps its size.
        double scale = Math.min(1, Math.min(0.9 * size.width / image.getWidth(), 0.9 * size.height / image.getHeight()));
        int w = (int) (image.getWidth() * scale);
        int h = (int) (image.getHeight() * scale);
        g.drawImage(image, (size.width - w) / 2, (size.height - h) / 2, w, h, null);
        g.dispose();
        // NV21 is a full-size luminance plane followed by interleaved chroma at a quarter of the
        // samples, so w*h*3/2 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // A grey raster has one byte per pixel, so this fills exactly the first w*h bytes, the
        // luminance plane.
        frame.getRaster().getDataElements(0, 0, size.width, size.height, nv21);
        // 128 is neutral chroma, so the frame carries no colour.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);
        // Runs what processing the frame posted to the main thread before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch().get();
        // An empty property splits into one empty string, which the check below skips.
        for (String image : System.getProperty("launcher.images", "").split(File.pathSeparator)) {
            if (!image.isEmpty()) {
                show(activity, ImageIO.read(new File(image)));
            }
        }
        Thread.sleep(1000); // what is sent to a server is answered on other threads
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Log: " + ((TextView) activity.findViewById(R.id.textViewRes)).getText());
        System.out.println("Counter: " + ((TextView) activity.findViewById(R.id.lbl_counter)).getText());
        File saved = new File(activity.getExternalFilesDir(null), "BARCODES.txt");
        System.out.println("BARCODES.txt: " + (saved.exists() ? "\n" + Files.readString(saved.toPath()) : "none"));
    }
}
