/*
 * CameraHolder calls process once per preview frame while holding its lock, with the frame's bytes
 * wrapped in a buffer.
 */
package app.scan.detect.frame;

import net.quatavik.android.barcode2win.BarCodeScannerUtil.common.GraphicOverlay;

import java.nio.ByteBuffer;

/** Takes the camera's preview frames (NV21). */
public interface FrameProcessor {
    void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);
}
