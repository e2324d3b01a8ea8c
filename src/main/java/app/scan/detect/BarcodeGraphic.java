/*
 * Draws one detected barcode on the overlay as a white, 4-pixel, unfilled rectangle around its
 * bounding box. It is built per barcode on each successful detection and then drawn from the
 * overlay.
 */
package app.scan.detect;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.mlkit.vision.barcode.Barcode;

import net.quatavik.android.barcode2win.BarCodeScannerUtil.common.GraphicOverlay;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    public final Paint paint;
    public final Barcode barcode;

    public BarcodeGraphic(GraphicOverlay overlay, Barcode barcode) {
        super(overlay);
        this.barcode = barcode;
        this.paint = new Paint();
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(4.0f);
    }

    @Override
    public void draw(Canvas canvas) {
        // A graphic built without a barcode fails here with IllegalStateException rather than a
        // NullPointerException inside getBoundingBox.
        if (this.barcode == null)
            throw new IllegalStateException("Attempting to draw a null barcode.");
        // The box is copied into a RectF so it can hold scaled float edges. Horizontal edges go
        // through translateX, while vertical edges are only multiplied by
        // overlay.heightScaleFactor, with no further offset.
        RectF rect = new RectF(this.barcode.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top *= overlay.heightScaleFactor;
        rect.right = translateX(rect.right);
        rect.bottom *= overlay.heightScaleFactor;
        canvas.drawRect(rect, this.paint);
    }
}
