/*
 * Robolectric shadow that replaces YuvImage.compressToJpeg in tests that declare it: it copies the
 * luminance rows inside the rectangle into a grey image and writes that with ImageIO. The quality
 * argument and the chroma bytes are not used.
 */
package net.quatavik.android.barcode2win;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** The host's JPEG encoder, which Robolectric's graphics lack; the test frames are grey. */
@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) throws IOException {
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < rectangle.height(); y++) {
            // Row y starts at (top + y) * width + left in the luminance plane: for a 640-wide
            // image and a rectangle at left 20, top 10, row 0 is bytes 6420 up to 6420 plus the
            // rectangle's width.
            image.getRaster().setDataElements(0, y, rectangle.width(), 1,
                    Arrays.copyOfRange(real.getYuvData(), (rectangle.top + y) * real.getWidth() + rectangle.left,
                            (rectangle.top + y) * real.getWidth() + rectangle.right));
        }
        return ImageIO.write(image, "jpg", stream);
    }
}
