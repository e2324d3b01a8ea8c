/*
 * Immutable description of a preview frame, which CameraHolder builds once at start and passes
 * along with every frame.
 */
package app.scan.detect.frame;

/** Size, rotation (degrees) and camera facing of a preview frame. */
public class FrameMetadata {
    public final int width;
    public final int height;
    public final int rotation;
    public final int cameraFacing;

    public FrameMetadata(int width, int height, int rotation, int cameraFacing) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.cameraFacing = cameraFacing;
    }
}
