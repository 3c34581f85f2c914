package com.quarofen.holco.penny.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;

import com.quarofen.core.touch.utils.DisplayUtils;

/*
 * Background Drawable that draws the current PennyApp background image,
 * center-cropped to the display size.
 */
public class PennyBackground extends GradientDrawable {

    private RectF _drawRect;
    private Bitmap _bitmap;
    private Paint _paint;

    /**
     * Display size is read once in the constructor, and every update() reuses it.
     */
    private int _width, _height;

    /**
     * Instantiates a background object. Properties like anti aliasing and
     * filtering are all done within.
     */
    public PennyBackground() {
        _paint = new Paint();

        _paint.setAntiAlias(true);
        _paint.setFilterBitmap(true);
        _paint.setDither(true);

        _width = DisplayUtils.getDisplayWidth();
        _height = DisplayUtils.getDisplayHeight();

        update();
    }

    /**
     * This method takes care of drawing the PennyApp Background.
     *
     * @param canvas
     *      the canvas which is updated
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // A null source rect draws the whole bitmap into _drawRect. Parts of the rect outside the
        // bounds are clipped by the canvas.
        canvas.drawBitmap(_bitmap, null, _drawRect, _paint);
    }

    public void update() {
        _bitmap = PennyUtility.getDefaultUtility().getBackground();
        // Arguments go in (height, width) order to match getScaleCenterCrop's signature.
        _drawRect = getScaleCenterCrop(_bitmap, _height, _width);

        // at this point represent the necessary changes.
        invalidateSelf();
    }

    /**
     * Example: a 1000x500 source on a 1080x1920 display gives xScale 1.08 and yScale 3.84, so
     * scale is 3.84. The scaled size is 3840x1920, left is -1380 and top is 0.
     */
    public RectF getScaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        // Taking the larger scale makes the image cover both dimensions. The overflow on the other
        // axis is split evenly on both sides.
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale*sourceWidth;
        float scaledHeight = scale*sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size given by the parameters
        float left = (newWidth - scaledWidth)/2;
        float top = (newHeight - scaledHeight)/2;

        // Finally, return the rectangle the scaled bitmap is drawn into.
        return new RectF(left, top, left + scaledWidth, top + scaledHeight);
    }
}
