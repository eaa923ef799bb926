/*
 * Draws letter tiles, rounded and plain rectangles, polygons and text onto an Android Canvas
 * through three static Paint objects that every method shares and mutates. initPaints must run
 * before any drawing, because it creates the paints and copies the display density used for stroke
 * widths. drawTile is the composite path: it picks a background colour, draws the tile frame with
 * MyRoundRect, then places the letter and its point value with StringOut. Each colour setter
 * forces full opacity when the given colour has no alpha bits, so callers can pass plain
 * 0x00RRGGBB values.
 */
package com.minovel.duplikat.custom;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.minovel.duplikat.Native;

public class Graphics {
    /**
     * Copied from Global.density only inside initPaints, so a later density change takes effect
     * only after initPaints runs again.
     */
    public static float density;
    private static Paint fgPaint;
    private static Paint bgPaint;
    private static Paint txtPaint;


    public static class MyPoint {
        public int x = 0;
        public int y = 0;
    }

    public static MyPoint[] initializeMyPointsArray() {

        // Always exactly 16 points; MyPolygon reads only the first n, so n must stay at or below
        // 16 for arrays made here.
        MyPoint[] mp = new MyPoint[16];
        for (int i = 0; i < 16; i++) {
            mp[i] = new MyPoint();
        }
        return mp;
    }

    public static void initPaints() {
        density = Global.density;
        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.WHITE);

        fgPaint = new Paint();
        fgPaint.setAntiAlias(true);
        fgPaint.setStyle(Paint.Style.STROKE);
        fgPaint.setColor(Color.BLACK);
        fgPaint.setStrokeWidth(1);

        txtPaint = new Paint();
        txtPaint.setAntiAlias(true);
        txtPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        txtPaint.setColor(Color.BLACK);
        Typeface mTypeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        txtPaint.setTypeface(mTypeface);
    }

    /* call once to draw one tile */
    public static void drawTile(Canvas can, byte c, int x0, int y0, int taille, int bkColor,
                                int flags) {
        int ch;
        int yOffset = 0;
        String str;
        int tColor = 0;

        // Flags value 8 is the picker style; besides raising the text, a non-zero yOffset also
        // suppresses the point value further down.
        if (flags == 8) yOffset = -2; /* picker tile: shifted up, no value drawn */

        // A letter below 95 gets 0x00f0ff80 unless the caller passed 0x00ffffcf, so the picker's
        // selected colour 0x00ffd000 on 'A' (65) becomes 0x00f0ff80. Codes 95 and up always get
        // 0x00ffd000.
        if (bkColor != 0x00ffffcf && c < 95) {
            bkColor = 0x00f0ff80;
        } else if (c >= 95)
            bkColor = 0x00ffd000;

        // Corner radius is a tenth of the side rounded up, e.g. 40 gives (40+9)/10 = 4, which
        // MyRoundRect then halves to 2.
        MyRoundRect(can, x0, y0, x0 + taille, y0 + taille, (taille + 9) / 10, (taille + 9) / 10,
                bkColor, flags);
        int x0t = x0;

        // The low five bits pick the glyph: 27 to 30 fetch one of four native strings, e.g. 92
        // gives 28, so index GET_CHARACTER_STRING + 1. Otherwise clearing bit 0x20 turns 'a' (97)
        // into 'A' (65).
        ch = c & 0x1f;

        if (ch > 26 && ch < 31) {
            ch -= 27;
            str = Native.native_getString(Global.GET_CHARACTER_STRING + ch);
        } else
            str = String.format("%c", c & 0x5f);

        tColor = 0x00202020;
        if (c >= 95) tColor = 0x000000ff;
        SetTextColor(tColor);

        String s1;
        // Code 95 draws only the tile background, with no text.
        if (c != 95) {

            // A longer string is split at the tile's centre: the tail is left-aligned starting
            // there and the first character right-aligned ending there.
            if (str.length() > 1) {
                x0t += taille / 2;
                s1 = str.substring(1);
                StringOut(can, x0t, y0 + yOffset + 3, s1, 3 * taille / 4, 0);
                str = str.substring(0, 1);
                StringOut(can, x0t, y0 + yOffset + 3, str, 3 * taille / 4, 1);
            } else {
                x0t += taille / 2;
                StringOut(can, x0t, y0 + yOffset + 3, str, 3 * taille / 4, 2);
            }

            // The value sits right-aligned at the tile's right edge in a quarter-size font; values
            // is indexed by c - 65, so 'A' reads entry 0.
            if (c < 95 && yOffset == 0) {
                s1 = String.format("%d", BoardViewModel.values[c - 65]);
                x0t += taille / 2;
                StringOut(can, x0t - 1, y0, s1, taille / 4 + 1, 1);
            }
        }
    }

    /* select just FILLED and ROUNDED
     * bkColor is passed into SetBkColor
     * lineWidth is 1 or 2 depending on flags */

    public static void MyRoundRect(Canvas can, int x1, int y1, int x2, int y2, int rx, int ry,
                                   int bkColor, int flags) {
        // Radii are halved; the low two flag bits select a 2-pixel stroke, red, or green when
        // flags is exactly 1, otherwise a grey 1-pixel outline. A bkColor of 0xffffffff skips the
        // fill and draws a black outline.
        RectF rect = new RectF(x1, y1, x2, y2);
        rx /= 2;
        ry /= 2;
        int lineWidth = 1;  /* do NOT change! */
        int border = flags & 0x03;
        if (border > 0) lineWidth = 2;
        float scaledDensity = density * lineWidth;

        if (bkColor != 0xffffffff) {
            SetBkColor(bkColor);
            bgPaint.setStyle(Paint.Style.FILL);
            can.drawRoundRect(rect, rx, ry, bgPaint);

            int colour = 0x005f5f5f;

            if (border > 0) {
                colour = 0xffff0000;
                if (flags == 1) colour = 0xff00ff00;
            }
            SetFgColor(colour);

        } else {          /* NOT FILLED */
            SetFgColor(0xff000000);
        }
        fgPaint.setStrokeWidth(scaledDensity);
        fgPaint.setStyle(Paint.Style.STROKE);
        can.drawRoundRect(rect, rx, ry, fgPaint);
    }

    /**
     * Same 0xffffffff rule for skipping the fill, but the outline keeps whatever colour fgPaint
     * was last given.
     */
    public static void MyRectangle(Canvas can, int x1, int y1, int x2, int y2, int bkColor) {

        int lineWidth = 1;  /* do NOT change! */
        float scaledDensity = density * lineWidth;
        if (bkColor != 0xffffffff) {
            SetBkColor(bkColor);
            bgPaint.setStyle(Paint.Style.FILL);
            can.drawRect(x1, y1, x2, y2, bgPaint);
        }
        fgPaint.setStrokeWidth(scaledDensity);
        fgPaint.setStyle(Paint.Style.STROKE);
        can.drawRect(x1, y1, x2, y2, fgPaint);
    }

    /**
     * With n of zero an empty path is drawn. The style left on bgPaint is harmless because the
     * other methods set it again before filling.
     */
    public static void MyPolygon(Canvas can, MyPoint[] pts, int n, int color) {
        Path path = new Path();
        if (n > 0) {
            path.moveTo(pts[0].x, pts[0].y);
            for (int i = 1; i < n; i++) {
                path.lineTo(pts[i].x, pts[i].y);
            }
            path.close();
        }
        SetBkColor(color);
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        can.drawPath(path, bgPaint);
    }

    public static void StringOut(Canvas can, int x, int y, String text,
                                 int fontSize, int alignment) {
        // y is taken as the top of the text; adding fontSize moves the baseline down one font
        // size.
        y = y + fontSize;
        txtPaint.setTextSize(fontSize);
        /* alignment bits: 0 left, 1 right, 2 center */
        if ((alignment & 1) > 0) txtPaint.setTextAlign(Paint.Align.RIGHT);
        else if ((alignment & 2) > 0) txtPaint.setTextAlign(Paint.Align.CENTER);
        else txtPaint.setTextAlign(Paint.Align.LEFT);
        can.drawText(text, x, y, txtPaint);
    }

    /**
     * Alpha bits already present are kept; zero alpha becomes opaque, e.g. 0x00202020 is drawn as
     * 0xff202020, so a fully transparent colour cannot be requested.
     */
    public static void SetTextColor(int color) {
        int opac = color & 0xff000000;
        if (opac == 0) opac = 0xff000000;

        txtPaint.setColor(color | opac);
    }

    public static void SetFgColor(int color) {
        int opac = color & 0xff000000;  /* keep only the alpha bits */
        if (opac == 0) opac = 0xff000000; /* add opacity */

        fgPaint.setColor(color | opac);
    }
    public static void SetBkColor(int color) {
        int opac = color & 0xff000000;
        if (opac == 0) opac = 0xff000000;

        bgPaint.setColor(color | opac);
    }

}
