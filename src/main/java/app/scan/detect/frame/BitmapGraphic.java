/*
 * An overlay graphic that shows one bitmap stretched over the whole canvas.
 */
package app.scan.detect.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import net.quatavik.android.barcode2win.BarCodeScannerUtil.common.GraphicOverlay;

/** Draws the processed frame over the whole overlay. */
public class BitmapGraphic extends GraphicOverlay.Graphic {
    public final Bitmap bitmap;

    public BitmapGraphic(GraphicOverlay overlay, Bitmap bitmap) {
        super(overlay);
        this.bitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // A null source rectangle takes the whole bitmap; the overlay's scale factors are not
        // used, so the bitmap fills the view whatever its size.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
    }
}
