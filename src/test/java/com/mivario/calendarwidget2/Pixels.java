/*
 * Counts the pixels of a drawn bitmap that match a given colour, so tests can check what a drawing
 * painted.
 */
package com.mivario.calendarwidget2;

import android.graphics.Bitmap;

/** Pixel counts on drawn bitmaps. */
final class Pixels {
    private Pixels() {
    }

    /** Opaque pixels within 8 per channel of color. */
    static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                // Alpha must be exactly 0xff, and each of red, green and blue may differ by at
                // most 8. For example, 0xffff4848 matches 0xffff4040, but 0xfeff4040 does not.
                if ((p >>> 24) == 0xff && Math.abs(((p >> 16) & 0xff) - ((color >> 16) & 0xff)) <= 8
                        && Math.abs(((p >> 8) & 0xff) - ((color >> 8) & 0xff)) <= 8 && Math.abs((p & 0xff) - (color & 0xff)) <= 8) {
                    n++;
                }
            }
        }
        return n;
    }
}
