/*
 * Shows the available letters as a grid of picker tiles, iDivisor per row, each side being the
 * view width divided by iDivisor. Thirty slots are read from BoardViewModel.available; slot n is
 * drawn as byte 65 + n. mouseDown records a touched available slot as the selection and redraws,
 * and mouseUp confirms it only if the finger lifts on the same slot.
 */
package com.minovel.duplikat.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class PickerView extends View {

    public int iSelectedLetter = -1;
    public int iDivisor = 5; /* tiles per row */

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onDraw(Canvas can) {
        super.onDraw(can);
        int esp = getWidth() / iDivisor;
        byte c;

        // With 5 per row, rows 0 to 6 are scanned and the break stops at slot 29. Slots 26 to 29
        // become bytes 91 to 94, which drawTile shows as its special strings.
        for (int j = 0; j <= 30 / iDivisor; j++) {
            for (int i = 0; i < iDivisor; i++) {
                int nn = i + j * iDivisor;
                if (nn > 29) break;
                if (BoardViewModel.available[nn] != 0) {
                    c = (byte)(0x41 + nn);
                    int color;
                    if (nn == iSelectedLetter) {
                        color = 0x00ffd000;
                    } else color = 0x00ffffcf;
                        // Side esp - 2 leaves a 2-pixel gap between tiles; flag 8 gives the raised
                        // picker style without point values.
                        Graphics.drawTile(can, c, esp*i, esp*j, esp-2, color, 8);
                }
            }
        }
    }

    public int mouseUp(int x, int y){
        int esp = (getWidth()/iDivisor) ;
        // E.g. width 500 and 5 per row give esp 100, so a touch at (250, 130) maps to 2 + 5 * 1 =
        // 7. A miss returns -1 but leaves the selection as it is.
        int n=x/esp +iDivisor*(y/esp);
        if (n==iSelectedLetter) return n; else return -1;
    }

    public void mouseDown(int x, int y){
        int esp = (getWidth()/iDivisor) ;
        int n=x/esp +iDivisor*(y/esp);
        // Touches outside slots 0 to 29 or on letters with no availability are ignored and keep
        // the previous selection.
        if ((n>=0)&&(n<30)&&(BoardViewModel.available[n]>0)) {
            iSelectedLetter = n;
            invalidate(); /* Redraw indicator */
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

}
