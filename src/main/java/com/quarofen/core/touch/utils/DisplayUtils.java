package com.quarofen.core.touch.utils;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Window;

/**
 * Collection of functionalities to proccess
 * different unit converters
 */
public class DisplayUtils {

    /**
     * Convert the pixels to DIP (Density-independent Pixel) of
     * the current context. Depending on the device density,
     * the pixel by its own might be to grand or to small.
     * This will standarize the pixel on a common way
     *
     * @param pixels Pixel to use as base
     * @return The result of converting the pixels into DIP (Dinsety Pixels)
     */
    public static int convertPixelsToDip(int pixels) {
        //Calculate the dispersion values of the resolution
        float scale = ContextUtils.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
        // Divides by density and truncates toward zero. With density 2.0, 10 gives 5 and 3
        // gives 1.
        return (int)(pixels  / scale);
    }

    /**
     * Convert the DIP (Density-independent Pixel) into
     * pixels of the current context.
     *
     * @param dip Density-independent Pixel value
     * @return The proper size according with the resolution
     */
    public static int convertDipToPixels(int dip) {
        //Calculate the dispersion values of the resolution
        float scale = ContextUtils.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
        // Multiplies by density and truncates toward zero. With density 1.5, 10 gives 15.
        return (int) (dip  * scale);
    }

    /**
     * Convert the DIP (Density-independent Pixel) into
     * pixels of the current context.
     *
     * @param dip Density-independent Pixel value
     * @return The proper size according with the resolution
     */
    @Deprecated
    public static int dipToPixels(int dip) { return convertDipToPixels(dip); }

    /**
     * Convert the pixels to DIP (Density-independent Pixel) of
     * the current context. Depending on the device density,
     * the pixel by its own might be to grand or to small.
     * This will standarize the pixel on a common way
     *
     * @param pixels Pixel to use as base
     * @return The result of converting the pixels into DIP (Dinsety Pixels)
     */
    @Deprecated
    public static int pixelsToDip(int pixels) { return convertPixelsToDip(pixels); }

    /**
     * Dynamic screen display metrics
     *
     * @return The display metrics layer on top of the current context
     */
    public static DisplayMetrics getDisplayMetrics() {
        return ContextUtils.getInstance().getApplicationContext().getResources().getDisplayMetrics();
    }

    /**
     * Device screen width
     *
     * @return The width of the default display
     */
    public static int getDisplayWidth() {
        return getDisplayMetrics().widthPixels;
    }

    /**
     * Device screen height excluding the status bar
     *
     * @return The height of the default display
     */
    public static int getDisplayHeight() {
        // Subtracts the status bar height. This ties the result to the current activity's window,
        // even though the metrics come from the application resources.
        return getDisplayMetrics().heightPixels - getStatusBarHeight();
    }

    /**
     * The proper status bar height depending on the current activity metrics
     *
     * @return The status bar height
     */
    public static int getStatusBarHeight() {
        Rect rectangle = new Rect();
        // Requires a live current activity.
        Window window = ContextUtils.getInstance().getCurrentActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        // The top of the visible frame equals the space taken by the status bar.
        return rectangle.top;
    }

    /**
     * Given the current window metrincs. The screen
     * size will be determine in inches
     * @return The screen size in inches
     */
    public static double getScreenSizeInInches() {
        DisplayMetrics dm = new DisplayMetrics();

        // Uses the current activity's default display, so a current activity is required.
        ContextUtils.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width   = dm.widthPixels;
        int height  = dm.heightPixels;
        int dens    = dm.densityDpi;
        // The casts avoid integer division. For example, 1080 by 1920 at 480 dpi gives 2.25 by 4.0
        // inches.
        double wi   = (double) width / (double) dens;
        double hi   = (double) height / (double) dens;
        double x    = Math.pow(wi, 2);
        double y    = Math.pow(hi, 2);

        // The result is the diagonal. Continuing the example, the square root of 21.0625 is about
        // 4.59 inches.
        return Math.sqrt(x+y);
    }
}
