/*
 * Builds test frames and their descriptions. twoShapes paints two flat rectangles on a near-black
 * 160 x 120 ARGB bitmap, and rgba or nv21 turn that bitmap into the byte layouts the detection
 * calls take. param writes the matching frame-description JSON, so a test pairs a byte array with
 * its description. The class keeps no state and cannot be instantiated.
 */
package com.iqiyi.iig.shai;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Frames drawn by the tests: bright shapes on a dark ground, as bitmaps, RGBA bytes or NV21.
 */
public final class Frames {
    public static final int W = 160;
    public static final int H = 120;
    /** The left shape, 40 x 60, and the right one, 40 x 40. */
    public static final Rect LEFT = new Rect(20, 30, 60, 90);
    public static final Rect RIGHT = new Rect(100, 40, 140, 80);

    private Frames() {
    }

    public static Bitmap twoShapes(int leftColor, int rightColor) {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(16, 16, 16));
        Paint paint = new Paint();
        paint.setColor(leftColor);
        canvas.drawRect(LEFT, paint);
        paint.setColor(rightColor);
        canvas.drawRect(RIGHT, paint);
        return bitmap;
    }

    public static Bitmap twoShapes() {
        return twoShapes(Color.rgb(230, 200, 40), Color.rgb(60, 190, 240));
    }

    public static byte[] rgba(Bitmap bitmap) {
        // The size comes from the row bytes, four per pixel for ARGB_8888, so a 160 x 120 bitmap
        // needs 640 x 120 = 76800 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /** NV21 (BT.601, full range) of the bitmap, chroma taken from each 2 x 2 block's first pixel. */
    public static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        // A Y plane of w*h bytes is followed by an interleaved chroma plane half that size, so 160
        // x 120 needs 19200 + 9600 = 28800 bytes; ShaiExample crops its image to even sides before
        // calling.
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // BT.601 luma, for example the default left colour 230,200,40 gives round(68.77 +
                // 117.4 + 4.56) = 191, and the background gives 16.
                out[y * w + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                // Only the top-left pixel of each 2 x 2 block writes chroma; with the (y/2)*w row
                // offset, each chroma row spans the full width, V first and then U, as NV21 orders
                // them.
                if (y % 2 == 0 && x % 2 == 0) {
                    int at = w * h + (y / 2) * w + x;
                    out[at] = (byte) clamp(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
                    out[at + 1] = (byte) clamp(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
                }
            }
        }
        return out;
    }

    /**
     * Builds the JSON by concatenation, so param(160, 120, 1) yields
     * {"w":160,"h":120,"formatType":1}; the tests pass 1 with RGBA bytes and 0 with NV21 bytes.
     */
    public static String param(int w, int h, int formatType) {
        return "{\"w\":" + w + ",\"h\":" + h + ",\"formatType\":" + formatType + "}";
    }

    private static int clamp(double v) {
        // Rounds, then clamps to 0..255 so the byte cast never wraps; for example -3.2 becomes 0
        // and 260.6 becomes 255.
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
