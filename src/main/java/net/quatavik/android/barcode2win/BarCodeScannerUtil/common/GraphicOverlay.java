/*
 * Holds the graphics of the current frame and draws them over the preview. graphics, imageWidth
 * and imageHeight are shared with the camera side and read or written under lock. Each draw
 * recomputes the scale factors that Graphic.translateX uses to map frame coordinates to view
 * coordinates.
 */
package net.quatavik.android.barcode2win.BarCodeScannerUtil.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the graphics of the last processed frame over the camera preview, scaled from the
 * frame's size (imageWidth x imageHeight, set when the camera starts) to the view's.
 */
public class GraphicOverlay extends View {
    public final Object lock = new Object();
    public final List<Graphic> graphics = new ArrayList<>();
    public int imageWidth;
    public int imageHeight;
    public float widthScaleFactor = 1.0f;
    public float heightScaleFactor = 1.0f;

    public abstract static class Graphic {
        public final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            return x * overlay.widthScaleFactor;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate may be called from any thread; it asks for a redraw with the now-empty
        // list.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // Until the camera has set a frame size the factors keep their last values, 1.0 at
            // first; a 1080-wide view over a 480-wide frame gives 2.25.
            if (imageWidth > 0 && imageHeight > 0) {
                widthScaleFactor = (float) getWidth() / imageWidth;
                heightScaleFactor = (float) getHeight() / imageHeight;
            }
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
