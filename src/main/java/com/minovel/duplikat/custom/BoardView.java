/*
 * Draws a 15-by-15 word-game board, a status row and a rack of 7 or 8 tiles from the byte arrays
 * in BoardViewModel, and turns taps and drags into letter placements that are exchanged with the
 * Native layer. Each onDraw either pulls the board, recent and hint arrays from Native (bToJNI 0)
 * or pushes the locally edited board back (bToJNI 1). It then lays out the squares and stores
 * margins and sizes in static fields, which getCurrentPos uses to map touches back to board
 * indices 0..224 or rack indices from POS_RACK. mouseDown, mouseMove and mouseUp edit
 * boardContents, record the letters placed this turn in iCurrentLetters and set bToJNI before
 * invalidating. A joker needs a round trip: placeJoker asks the listener with request 0, and the
 * host answers through setJoker, which finishes or undoes the move.
 */
package com.minovel.duplikat.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.minovel.duplikat.Native;
import com.minovel.duplikat.R;
import com.minovel.duplikat.ui.fragments.BoardFragment;

public class BoardView extends View  {

    /**
     * Implemented by the host: placeJoker sends 0, onDraw sends 1 after a push when fewer than two
     * letters are recorded, and mouseDown sends 2 for a definition.
     */
    public interface OnBoardViewListener {
        // Request a joker letter (0), a new tile (1) or a definition (2)
        void onBoardViewRequest(int request);
    }

    /**
     * Set through setOnBoardViewListener; placeJoker and the definition branch of mouseDown skip
     * their request when it is null.
     */
    private OnBoardViewListener mListener;

    int DUP_LINE(int i) { return (i / 15); }
    int DUP_COLUMN(int i) {  return (i % 15); }

    private static final String MY_DEBUG_TAG = "DUPLIKAT";
    /**
     * POS_START is the centre square (7*15+7); POS_RACK is row 16, column 4 (16*15+4), so rack
     * slot n lives at POS_RACK + n.
     */
    private static final int POS_START = 112;
    private static final int POS_RACK = 244;

    /**
     * Rack length, 8 when OPTION_BOARD is 3 and 7 otherwise, recomputed on every draw; it bounds
     * the rack slots getCurrentPos maps and how far getEnvironment looks.
     */
    public static int nbDraws;
    int dwTextColor = 0x202020;
    /**
     * Written by onDraw and read by the static getCurrentPos, so touch mapping always follows the
     * most recent layout.
     */
    private static int xMarge;
    private static int yMarge;
    private static int bShowWord;
    /**
     * Board index of the cursor square for tap placement, -1 when none; while it is set, rack taps
     * insert letters there instead of starting a drag.
     */
    private static int iSelected = -1;
    /**
     * The view's left and top inside its parent, captured when a drag starts so the floating tile
     * can be placed in parent coordinates.
     */
    private static int ox, oy;
    /**
     * Letter carried by the current drag or tap; cancelDrag writes it back to its source and
     * placeLetter writes it to the target.
     */
    private static int cCurrent = -1;
    /**
     * -1 when idle, the source index while a letter is dragged, and -100 right after a placement,
     * which makes the next onDraw clear the recents and possibly show the validation message.
     */
    private static int iPrevious = -1;
    /**
     * Single direction bit for the cursor: 1 right, 2 down, 4 left, 8 up, the same coding that
     * DrawArrow and getEnvironment use.
     */
    private static int iDir = 0x01;
    /**
     * iJokerFrom is the square the joker came from; iJokerTo is the square waiting for its letter,
     * -1 when no joker request is pending.
     */
    private static int iJokerFrom, iJokerTo;
    private static int bToRack;
    /**
     * 0 makes the next draw reload all arrays from Native; 1 makes it push boardContents instead,
     * so every local edit sets it before invalidating.
     */
    private static int bToJNI;
    /**
     * Index of the last used entry in iCurrentLetters, -1 when no letter has been placed this
     * turn.
     */
    private static int iLastLetter = -1;
    private static int iLetterSize;
	private static int iRackTileSize;
	/**
	 * Entries 0..11 hold the board indices of this turn's letters in placement order; entry n+12
	 * holds the 0-based rack slot that the n-th letter came from.
	 */
	private static final int [] iCurrentLetters = new int[24];
	private GestureDetector gestureDetector;
	private String sTmpBfr = "";
    private Options options = Options.getInstance();
    /**
     * Scratch points shared by every polygon drawn here; each drawing routine overwrites only the
     * points it passes to MyPolygon.
     */
    private final Graphics.MyPoint[] aP = Graphics.initializeMyPointsArray();

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts with no pending joker, so the first placeJoker call is accepted.
        iJokerTo = -1;
    }

    public void setOnBoardViewListener(OnBoardViewListener listener) {
        this.mListener = listener;
    }

    public void refreshBoardView() {
        // Reload the board from JNI on the next draw
        iSelected = -1;
        // Without the topping option the native hint level is set to 0, so onDraw draws no hint
        // overlays, which need a level above 1.
        if((options.optionsArray[Options.OPTION_SHOW] & Options.F_TOPPING) == 0) {
            Native.native_setInteger(Global.SET_HINT_INT, 0);
        }
        // Hides any floating tile left over from an unfinished drag.
        BoardFragment.tileView.setVisibility(View.INVISIBLE);
        bToJNI = 0;
        invalidate();
        iPrevious = -1;
    }

    /**
     * Zeroes all 255 recent flags (17 rows of 15: board, status row and rack) and pushes them to
     * Native, so the last-move highlight disappears.
     */
    private void cleanRecents(){
        for (int i=0;i < 255 ; i++){
            BoardViewModel.cRecents[i] = 0;
        }
        Native.sendData(BoardViewModel.cRecents,Global.RECENTS_ARRAY);
    }

	@Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        int x, y, w;
        final int width = getWidth();
        byte cTmp;
        byte cLW;
        int i, j;
        int f = 0;
        int bDrawCoordinates = 0;

        // F_EXPLICIT adds row and column labels, which also widens the margins computed below.
        if((options.optionsArray[Options.OPTION_VARIOUS] & Options.F_EXPLICIT) > 0){
            bDrawCoordinates = 1;
        }


        // Number of board squares the platform board can extend
        nbDraws = options.optionsArray[Options.OPTION_BOARD] == 3 ? 8 : 7;

        // Text colour follows the dark theme.
        dwTextColor = Options.isDark ? 0xd0d0d0 : 0x202020;

        // restore previous state
        if (iPrevious == -100){
            // iPrevious is -100 only after placeLetter or a valid setJoker; it returns to -1
            // further down only when the assist-message block runs, so without F_ASSIST this
            // clearing repeats on every draw.
            cleanRecents();
        }


        // Manage Multi-threads synchronization
         if (bToJNI == 0) {
             // Pull path: copies the board, recents and hints from Native into the shared arrays,
             // each by the length Native returns.
             byte[] array;
             array = Native.receiveData(Global.BOARD_ARRAY);
             System.arraycopy(array, 0, BoardViewModel.boardContents, 0, array.length);
             array = Native.receiveData(Global.RECENTS_ARRAY);
             System.arraycopy(array, 0, BoardViewModel.cRecents, 0, array.length);
             array = Native.receiveData(Global.HINTS_ARRAY);
             System.arraycopy(array, 0, BoardViewModel.cHints, 0, array.length);
         } else {
            // Push path: sends the local edits once, and later draws go back to pulling.
            Native.sendData(BoardViewModel.boardContents,Global.BOARD_ARRAY);
             bToJNI = 0;
         	// If there's no letter on the board, it's a new game that we start
             if (iLastLetter < 1) {
                 // iLastLetter below 1 means zero or one letter is recorded this turn, for example
                 // after getLettersBack has taken letters back, and the host then receives request
                 // 1.
                 mListener.onBoardViewRequest(1);
             }
         }
        if (bDrawCoordinates == 1) {
            // Labelled layout, e.g. width 1080 and density 3: iLetterSize = (1080-30)/15 = 70, the
            // centring gap w = 15 is raised to a 30-pixel xMarge, and yMarge is 30.
            iLetterSize = (int) ((width - Graphics.density * 10) / 15);
            w = (width - iLetterSize * 15) / 2;
            xMarge = w > (Graphics.density * 10) ? w : (int) (Graphics.density * 10);
            yMarge = (int) (Graphics.density * 10);
        } else {
            // Plain layout, e.g. width 1080: iLetterSize 72, centring gap 0, xMarge 1, yMarge 1.
            iLetterSize = width / 15;
            w = (width - iLetterSize * 15) / 2;
            xMarge = w + 1;
            yMarge = 1;
        }

        // Tiles leave a gap of about 1/31 of a square (72 gives 69); rack tiles fit eight across
        // the width, e.g. 1080/8 - 6 = 129.
        w = iLetterSize * 30 / 31;
        iRackTileSize = (width / 8 - (int) (2 * Graphics.density));

        // Rows 0..14 are the board, row 15 the status line and row 16 the rack; squares whose
        // content is 0 are skipped, which keeps unused slots blank.
        for (j = 0; j < 17; j++) {
            y = yMarge + j * iLetterSize;
            if (bDrawCoordinates == 1 && j < 15) {
                Graphics.SetTextColor(dwTextColor);
                // English labels number the rows and letter the columns; other languages swap the
                // two.
                if (Options.iLanguage == Options.L_ENGLISH) {
                    sTmpBfr = String.format("%d", j + 1);
                } else {
                    sTmpBfr = String.format("%c", 'A' + j);
                }
                Graphics.StringOut(canvas, (int) (xMarge - Graphics.density * 2), (int) (y + w / 2 - Graphics.density * 4),
                        sTmpBfr,yMarge, 1);
            }

            for (i = 0; i < 15; i++) {
                x = xMarge + i * iLetterSize;
                if (bDrawCoordinates == 1 && j == 0) {
                    Graphics.SetTextColor(dwTextColor);
                    if (Options.iLanguage == Options.L_ENGLISH) {
                        sTmpBfr = String.format("%c", 'A' + i);
                    } else {
                        sTmpBfr = String.format("%d", i + 1);
                    }
                    Graphics.StringOut(canvas, x + w / 2, (int) -(2 * Graphics.density), sTmpBfr,yMarge, 2);
                }
                // k indexes boardContents, cRecents and cHints directly, and boardFrame only on
                // board rows.
                int k = (j * 15 + i);
                cTmp = BoardViewModel.boardContents[k];
                if (cTmp == 0)
                    continue;
                // Frame 0 is a plain square and 2, 3, 4 and 8 are the premium kinds, each with its
                // own fill; rows 15 and 16 count as plain.
                cLW = j < 15 ? BoardViewModel.boardFrame[k] : 0;
                // Unknown frame values keep the previous color
                switch (cLW) {
                    case 0:
                        f = Options.isDark ? 0x808080 : 0xffefef;
                        break;
                    case 2:
                        f = 0x9999ff;
                        break;
                    case 3:
                        f = 0x2244ff;
                        break;
                    case 4:
                        f = 0xff9999;
                        break;
                    case 8:
                        f = 0xff2222;
                        break;
                }
                // The cursor square's pale yellow fill is tested again below to decide whether to
                // draw the direction arrow.
                if (iSelected == k){
                    f = 0xf0ff80;
                }
                // A rack slot with the high bit set is drawn empty; on the board that bit marks
                // committed letters, which get their own fill in drawTile.
                if (k >= POS_RACK && (cTmp & 0x80) != 0) cTmp = ' ';
                // Rack slot i sits (i-4) pitches (tile plus 2*density) from the left edge,
                // ignoring xMarge; a 7-letter rack is shifted half a tile, e.g. slot 244 at x = 64
                // for width 1080 and density 3.
                if (j == 16) {
                    x = (i - 4) * (iRackTileSize + (int) (2 * Graphics.density));
                    y = (int) (yMarge + 4 * Graphics.density + j * iLetterSize);
                    if (nbDraws == 7) x += (iRackTileSize / 2);
                    w = iRackTileSize;

                }
                if (cTmp == ' ') {        // Empty tile
                    //----------------------------------
                    // Draw an empty board or rack square
                    //----------------------------------
                    Graphics.SetFgColor(0x404040);
                    drawSquare(canvas, x, y, w, k, f);
                    // An empty cursor square shows the iDir arrow; otherwise the centre shows a
                    // star and labelled premium squares show their label.
                    if (f == 0xf0ff80) {
                        DrawArrow(canvas, x, y, iLetterSize, iDir, 0x606060);
                    } else if (k == POS_START) {
                        DrawStar(canvas, w * 3 / 7, x + (w / 2), y + 1 + (w / 2));
                    } else if (bDrawCoordinates == 1 && cLW > 0) {
                        // A label uses the other shade of the hue that fills its frame type, e.g.
                        // frame 2 is filled with 0x9999ff and labelled in 0x2244ff.
                        switch (cLW) {
                            case 2:
                                sTmpBfr = String.format("%c%d", Options.szLW[1], 2);
                                f = 0x2244ff;
                                break;
                            case 3:
                                sTmpBfr = String.format("%c%d", Options.szLW[1], 3);
                                f = 0x9999ff;
                                break;
                            case 4:
                                sTmpBfr = String.format("%c%d", Options.szLW[0], 2);
                                f = 0xff2222;
                                break;
                            case 8:
                                sTmpBfr = String.format("%c%d", Options.szLW[0], 3);
                                f = 0xff9999;
                                break;
                        }
                        Graphics.SetTextColor(f);
                        Graphics.StringOut(canvas, x + (w / 2), y + w / 5, sTmpBfr,w / 2, 2);
                    }
                } else {
                    //---------------------------------
                    // Draw a board or rack letter
                    //---------------------------------
                    byte cRecent = 0;
                    // A recent flag of 2 sets bShowWord, so after this pass onDraw asks Native to
                    // clean the board and reloads the board and recents.
                    if (k < 255 && BoardViewModel.cRecents[k] != 0) {
                        cRecent = BoardViewModel.cRecents[k];
                        if (cRecent == 2) bShowWord = 1;
                    }

                    // Committed letters (negative bytes) and rack tiles drawn while no cursor is
                    // set get the 0xffffcf fill; the glyph itself drops the high bit.
                    Graphics.drawTile(canvas, (byte) (cTmp & 0x7f), x, y, w, (k >= POS_RACK && iSelected < 0) || cTmp < 0 ? 0xffffcf : f, cRecent);
                }

                int iHintLevel;
                // Hints appear only when the native hint level exceeds 1 and cHints has bit 4;
                // values of 8 or more also show the GET_BESTSCORE1_CHAR character on empty squares
                // from level 4, and get the translucent yellow overlay, which other hinted squares
                // get only above level 2.
                if ((iHintLevel = Native.native_getInteger(Global.GET_HINT_INT)) > 1 && (BoardViewModel.cHints[k] & 4) != 0) {
                    //--------------------
                    // Display hints
                    //--------------------
                    if (BoardViewModel.cHints[k] >= 8) {
                        if (iHintLevel >= 4 && iSelected != k && cTmp == 32) {
                            sTmpBfr = String.format("%c", Native.native_getInteger(Global.GET_BESTSCORE1_CHAR));
                            Graphics.SetTextColor( 255);
                            Graphics.StringOut(canvas, x + (w / 2), y + w / 5, sTmpBfr,w / 2, 2);
                        }
                        f = 0x80ffff00; // ARGB: Transparent yellow
                    } else {
                        f = iHintLevel > 2 ? 0x80ffff00 : 0x00000000;
                    }
                    // The overlay is skipped on the cursor square, leaving its fill uncovered.
                    if (f != 0 && iSelected != k) {
                        Graphics.SetTextColor( 0xff0000);
                        Graphics.MyRectangle(canvas, x, y, x + w, y + w, f);
                    }
                }


                // w is shared across iterations, so the board tile width is restored after each
                // rack tile.
                if (j == 16) w = iLetterSize * 30 / 31;
            }
        }
        //--------------------------------
        // Display last played word
        //--------------------------------
        if(bShowWord != 0) {
            //-----------------------------
            // Get cRecent Played from JNI
            //-----------------------------
            Native.native_sendmessage(Global.CLEAN_BOARD, 0);
            byte [] array;
            array = Native.receiveData(Global.BOARD_ARRAY);
            System.arraycopy(array, 0, BoardViewModel.boardContents, 0, array.length);
            array = Native.receiveData(Global.RECENTS_ARRAY);
            System.arraycopy(array, 0, BoardViewModel.cRecents, 0, array.length);
            // Cleared so the cleanup runs once per flagged draw; the reloaded arrays only appear
            // on the next onDraw.
            bShowWord = 0;
        }

        // Text lines start right below the board, in row 15.
        x = xMarge;
        y = yMarge + iLetterSize * 15;
        Graphics.SetTextColor(dwTextColor);
        // With F_ASSIST, a GET_VALIDATION_INT above 0 or exactly -6 shows the native error string;
        // resetting iPrevious stops the recents from being cleared again.
        if(iPrevious == -100 && (options.optionsArray[Options.OPTION_SHOW] & Options.F_ASSIST) > 0) {
            // After a placement, display the message about the last word
            if((i = Native.native_getInteger(Global.GET_VALIDATION_INT)) > 0 || i == -6) {
                sTmpBfr = Native.getString(Global.GET_ERROR_STRING);
                Graphics.StringOut(canvas, x, y, sTmpBfr,w/2,0);
            }
            iPrevious = -1;
        }

        //------------------------------------------------------------
        // Display help message
        //------------------------------------------------------------
        if((options.optionsArray[Options.OPTION_SHOW] & (Options.F_TOP | Options.F_TOPPING)) > 0
                && Native.native_getInteger(Global.GET_ENDGAME_INT) == 0
                && (sTmpBfr = Native.getString(Global.GET_TOPSCORE_STRING)).length() > 0)
            Graphics.StringOut(canvas, x, y + w/2, sTmpBfr,w / 2, 0);

        //---------------------------------------
        // Display right-aligned status text
        //---------------------------------------
        sTmpBfr = Native.getString(Global.GET_PREPARED_STRING);
        // Drawn right-aligned against width - xMarge.
        if(sTmpBfr.length() > 0){
            Graphics.SetTextColor(dwTextColor);
            Graphics.StringOut(canvas, width - xMarge, y + w/2 , sTmpBfr, w/2, 1);

        }
	}

	void drawSquare(Canvas canvas, int x, int y, int w, int k, int front) {
		//-----------------------------------------------------------------
    	// Draws the square, then small arrows pointing to the neighboring
    	// premium squares that are occupied or selected.
    	//-----------------------------------------------------------------
       	int  iArrows = 0, line, neighbour, col;

       	Graphics.MyRectangle(canvas, x, y, x + w, y + w, front);
        // Arrows are drawn only on plain board squares (the two frame-0 fills); premium, cursor
        // and rack squares stop after the rectangle.
        if ((front != 0xffefef && front != 0x808080 ) || k >= 225) return;
       	col = DUP_COLUMN(k);
       	line = DUP_LINE(k);
       	neighbour = k-15;
       	// Bit 8 is above, 2 below, 1 left and 4 right; a neighbour counts when it is premium and
       	// either occupied or the cursor.
       	if(line > 0  && BoardViewModel.boardFrame[neighbour] > 0 && (BoardViewModel.boardContents[neighbour] !=  32 || neighbour == iSelected)) iArrows |= 0x08;
		neighbour = k+15;
       	if(line < 14  && BoardViewModel.boardFrame[neighbour] > 0 && (BoardViewModel.boardContents[neighbour] !=  32 || neighbour == iSelected)) iArrows |= 0x02;
		neighbour = k - 1;
       	if(col > 0 && BoardViewModel.boardFrame[neighbour] > 0 && (BoardViewModel.boardContents[neighbour] != 32 || neighbour == iSelected )) iArrows |= 0x01;
		neighbour = k + 1;
       	if(col < 14  && BoardViewModel.boardFrame[neighbour] > 0 && (BoardViewModel.boardContents[neighbour] != 32 || neighbour == iSelected)) iArrows |= 0x04;
  
		// E.g. w 69 gives h 8: each arrow is a triangle with a 16-pixel base on the shared edge
		// and its apex 8 pixels inside the square.
		int h = w / 8;		// Arrow height
		for(int i = 1; i <= 8; i = i * 2) {
         	if((iArrows & i) != 0){
          		if(i == 8){
					aP[0].x = x +  (w / 2);
           			aP[1].x = aP[0].x + h;         // Right
           			aP[2].x = aP[0].x - h;         // Left
           			aP[0].y = y + h;
           			aP[1].y = y;
           			aP[2].y = y;
           			neighbour = k - 15;
				} else if(i == 2){
					aP[0].x = x + (w / 2);
           			aP[1].x = aP[0].x + h;         // Right
           			aP[2].x = aP[0].x - h;         // Left
           			aP[0].y = y + w - h;
           			aP[1].y = y + w;
           			aP[2].y = y + w;
           			neighbour = k + 15;
				} else if(i == 1){
           			aP[0].x = x + h;
           			aP[1].x = x;
           			aP[2].x = x;
           			aP[0].y = y +  (w / 2);
           			aP[1].y = aP[0].y + h;       //lower
           			aP[2].y = aP[0].y - h;       // upper
           			neighbour = k - 1;
				} else {
           			aP[0].x = x + w - h ;
           			aP[1].x = x + w;
           			aP[2].x = x + w;
           			aP[0].y = y + (w / 2);
           			aP[1].y = aP[0].y + h;       //lower
           			aP[2].y = aP[0].y - h;       // upper
           			neighbour = k + 1;
				}
           
				// Unknown frame values keep the previous color
				switch(BoardViewModel.boardFrame[neighbour]){
                	case 2: front = 0x9999ff; break;
                	case 3: front = 0x2244ff; break;
                	case 4: front = 0xff9999; break;
                	case 8: front = 0xff2222; break;
				}
           		Graphics.MyPolygon(canvas, aP, 3,front);
			}
		}
	}
  
	//------------------------------
	// Draws a star on the givent square
	//------------------------------
	private void DrawStar(Canvas canvas, final int w,final int x,final int y) {

			// Ten points alternate between outer vertices (radius w) and inner ones around (x, y),
			// starting at the top; onDraw passes 3/7 of the tile width as w.
			aP[0].x = x; 
        	aP[0].y = y - w;
        	aP[1].x = x + w * 22/100;
        	aP[1].y = y - w * 35/100;
        	aP[2].x = x + w * 95/100;
        	aP[2].y = y - w * 35/100;
        	aP[3].x = x + w * 36/100 + 1;
        	aP[3].y = y + w * 11/100;
        	aP[4].x = x + w * 60/100;
        	aP[4].y = y + w * 78/100;
        	aP[5].x = x;
        	aP[5].y = y + w * 36/100;
        	aP[6].x = x - w * 60/100;
        	aP[6].y = y + w * 78/100;
        	aP[7].x = x - w * 36/100 - 1;
        	aP[7].y = y + w * 11/100;
        	aP[8].x = x - w * 95/100;
        	aP[8].y = y - w * 35/100;
        	aP[9].x = x - w * 22/100;
        	aP[9].y = y - w * 35/100;
        	
            // Inner points 1 and 9 are moved one pixel above outer points 2 and 8, so the upper
            // arms end on one horizontal line.
            aP[1].y = aP[9].y = (aP[2].y - 1);
        	Graphics.MyPolygon(canvas, aP, 10, 0);
    }

	/**
	 * Draws a triangle with base and height w/2 inside a square of side w, pointing up for 8, down
	 * for 2, left for 4 and right otherwise; dx and dy step from the tip to the base, e.g. w 72
	 * pointing up has its tip at (x+36, y+18) and its base at y+54 from x+18 to x+54.
	 */
	private void DrawArrow(Canvas canvas, int x, int y, int w, int i, final int front) {

		int tipX, tipY;
		int dx, dy;		// Direction from the tip to the back of the arrow

		final int h = w / 2;
		if(i == 8){			// Up
			tipX = x + h;
			tipY = y + (h / 2);
			dx = 0;
			dy = 1;
  		} else if(i == 2){	// Down
			tipX = x + h;
			tipY = (h / 2) + y + h;
			dx = 0;
			dy = -1;
  		} else if(i == 4){	// Left
  			tipX = x + (h / 2);
  			tipY = y + h;
			dx = 1;
			dy = 0;
  		} else {			// Right
  			tipX = x + (h / 2) + h;
            tipY = y + h;
			dx = -1;
			dy = 0;
  		}

  		if (dx != 0){		// Right or left
			aP[0].x = aP[2].x = dx * h + tipX;
			aP[1].x = tipX;
			aP[0].y = tipY - h / 2;
			aP[1].y = tipY;
			aP[2].y = tipY + h / 2;
		} else {					// Up or down
			aP[0].x = tipX - h / 2;
			aP[1].x = tipX;
			aP[2].x = tipX + h / 2;
			aP[0].y = aP[2].y = h * dy + tipY;
			aP[1].y = tipY;
		}
        Graphics.MyPolygon(canvas, aP, 3, front);
    }

	/**
	 * Returns a bitmask of orthogonal neighbours holding anything other than a space (0x04 above,
	 * 0x08 below, 0x10 left, 0x20 right); a side beyond the board edge is not tested.
	 */
	private int getEnv(int k) {

		int col, line;
		int env = 0;
		
       	col = DUP_COLUMN(k);
       	line = DUP_LINE(k);
       	if((line > 0  && BoardViewModel.boardContents[k - 15] !=  32)) env |= 0x04;
       	if((line < 14  && BoardViewModel.boardContents[k + 15] !=  32)) env |= 0x08;
       	if((col > 0  && BoardViewModel.boardContents[k - 1] !=  32)) env |= 0x10;
       	if((col < 14  && BoardViewModel.boardContents[k + 1] !=  32)) env |= 0x20;
		return(env);
	}   


	private int getEnvironment(int k) {
	// Directions in which a word can be placed from this square

		int col, line;
		int i, iDirs, kForward, kBackward;
		iDirs = 0;

       	col = DUP_COLUMN(k);
       	line = DUP_LINE(k);
      	// Once the centre holds a committed letter, a direction is allowed when one of the next
      	// nbDraws squares that way, counting k itself, touches an occupied square; e.g. column 3
      	// with nbDraws 7 scans columns 3..9 to the right.
      	if((BoardViewModel.boardContents[POS_START] & 0x80) != 0){
      		for(i = col, kForward = k; i < 15  && i-col < nbDraws; kForward++, i++){
				if(getEnv(kForward) > 0) {
					iDirs |= 0x01;
					break;
				}
			}
      		for(i = col, kBackward = k; i >= 0  && col-i < nbDraws; kBackward--, i--){
				if(getEnv(kBackward) > 0) {
					iDirs |= 0x04;
					break;
				}
			}
      		for(i = line, kForward = k; i < 15  && i-line < nbDraws; kForward+= 15, i++){
				if(getEnv(kForward) > 0) {
					iDirs |= 0x02;
					break;
				}
			}
      		for(i = line, kBackward = k; i >= 0  && line-i < nbDraws; kBackward-= 15, i--){
				if(getEnv(kBackward) > 0) {
					iDirs |= 0x08;
					break;
				}
			}
     		return(iDirs);
		}

      	// Before any committed letter, only squares in line with the centre get directions; the
      	// centre itself gets all four (15) when OPTION_BOARD is 4, otherwise right and left (5).
      	if(k == POS_START){
      		return(options.optionsArray[Options.OPTION_BOARD] == 4 ? 15 : 5);
    	} else if(line == 7){		// Line
			if(col < 7){
      			col = 7 - col;	// Distance to the start square
				if(nbDraws - col <= 0) return(0);
				if(nbDraws - col <= 1) return (1);
				
			} else {
      			col = col - 7;	// Distance to the start square
				if(nbDraws - col <= 0) return(0);
				if(nbDraws - col <= 1) return(4);
			}
      		return(0x05);

		} else if(col == 7 && options.optionsArray[Options.OPTION_BOARD] == 4 ) {

			if(line < 7){
				if(line >= 8 - nbDraws) return(2);
			} else if(line < nbDraws + 7) {
				return(8);
		    }
      		return(0);
    	}
      	return(0);
	}   

	/**
	 * Maps view coordinates with the layout of the last onDraw: 0..224 for board squares, POS_RACK
	 * + slot for the rack, -2 for the first three cells of the status row and -1 for anything
	 * else.
	 */
	private static int getCurrentPos(int x, int y) {

		int i, j;
		int bx = x - xMarge;
		int by = y - yMarge;

		if(bx < 0 || by < 0) return(-1);

    	i = by / iLetterSize;
		if (i >= 16 && nbDraws == 7) bx -= (iRackTileSize / 2);
       	j = bx / iLetterSize;
		if(j > 14) return(-1);

		if(i == 15) {
			if (j < 3) return(-2);		// Retour ligne
			return(-1);	
		} else if (i >= 16) {
			// Rack rows use the raw x with the same half-tile shift and pitch as onDraw, since the
			// rack is drawn from the left edge; e.g. width 1080, density 3, nbDraws 7: x 500
			// becomes 436/135 = 3, index 247.
			if (nbDraws == 7) x -= (iRackTileSize / 2);
			x /= (iRackTileSize + (int) (2 * Graphics.density));
			if (x < nbDraws) j = x + 4;
			else return(-1);
			// Any row below the status row maps to the rack row.
			i = 16;
		}
		return(j + i * 15);
	}
	  
	//--------------------------------------------
	// Mouve event 
	//--------------------------------------------

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x, y;
		// Stops the parent from intercepting the gesture, so drags reach this view.
		this.getParent().requestDisallowInterceptTouchEvent(true);
		x = (int) event.getX();
		y = (int) event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
					mouseDown(x, y);
	                return true;
	        case MotionEvent.ACTION_MOVE:
	        	mouseMove(x, y);
	        	return true;
	        case MotionEvent.ACTION_UP:		
	    		// performClick runs before mouseUp so click and accessibility handling still see
	    		// the gesture.
	    		performClick();
	    		mouseUp(x, y);
	    		return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture puts the dragged letter back, then falls through to the
				// default handling.
				cancelDrag();
				break;
		}
		return super.onTouchEvent(event);
	} 
	 public void mouseDown(int x, int y) {
		 int iAllowed, l;
		 if(Global.DEBUG)
			 Log.i(MY_DEBUG_TAG, "mouseDown x: " + x + " y: " + y
				+ " iPrevious: " + iPrevious + " bShowWord: " + bShowWord);
	 
	    // Ignored while a drag source is held.
	    if (iPrevious >= 0) return;	// Waiting for move event

		// Redraws so a pending last-word cleanup runs.
		if (bShowWord > 0) {
			invalidate();
		}

    	l  = getCurrentPos(x, y);
    	// With a cursor set, taps steer tap placement instead of starting drags.
    	if(iSelected >= 0) {
       		if(l == iSelected) {
       			iAllowed = getEnvironment(iSelected);
       			// Cycles 1,2,4,8 to the next direction allowed by iAllowed; if iDir already equals
       			// iAllowed, or no direction is allowed, it stays.
       			do {
           			// E.g. iAllowed 5 and iDir 1: the loop passes 2 and stops at 4; the next tap
           			// passes 8, wraps to 1 and stops there.
           			if (iDir == iAllowed || iAllowed == 0) break;
           			iDir *= 2;
           			if (iDir > 8 || iDir == 0) iDir = 1;
           			if ((iDir & iAllowed) > 0) break;
           		} while (true);
     		} else {

     			// Tapping a rack letter places it at the cursor; a joker first asks the host for
     			// its letter, and setJoker finishes the placement.
     			if(l >= POS_RACK){
        			if(BoardViewModel.boardContents[l] != 32) {
        				cCurrent = BoardViewModel.boardContents[l];
						if (cCurrent == '_') {
							iJokerFrom = l;
							placeJoker(iSelected);
						} else insertLetterFromPos(l);
						return;
             		} else {
         				// Tapping an empty rack slot takes back the last placed letter, and
         				// getLettersBack moves the cursor to the freed square.
         				if(iLastLetter>= 0) {
           					iSelected = iCurrentLetters[iLastLetter];
                 		    getLettersBack(0);
         				}
                	}
       			} else {
					// Any other tap clears the cursor.
					iSelected = -1;
				}
     		}
       		bToJNI = 1;
       		invalidate();
       		return;
    	}

		// Reached without a cursor; a byte with the high bit set is negative, so & 0x80 keeps
		// committed letters out of this branch.
		if(l >= 0 && (BoardViewModel.boardContents[l] & 0x80) <= 0) {
			if((cCurrent = BoardViewModel.boardContents[l]) != 32) {
				View v = BoardFragment.tileView;
                 
				// Starts a drag: records and empties the source, then shows the floating tile, one
				// rack tile plus 2*density wide, centred on the finger and one tile above it.
				iPrevious = l;
				iJokerFrom = l;
				BoardViewModel.boardContents[iPrevious] = 32;
				if (v.getVisibility() == INVISIBLE) {
					int iSize = (int) (Graphics.density * 2) + iRackTileSize;	
					v.getLayoutParams().height = iSize;
					v.getLayoutParams().width = iSize;
					v.requestLayout();
					ox = getLeft();
					oy = getTop();
					v.setX(x + ox - (iSize/2));
					v.setY(y + oy - iSize);
					TileView.setChar((byte) cCurrent);
					v.setVisibility(VISIBLE);
				}
			} else {	// Empty square
				// An empty board square becomes the cursor when the native rack count is above 0
				// and a direction is allowed; the allowed set is cut to one bit, preferring 1,
				// then 2, then 4, then 8, e.g. 5 gives 1, 10 gives 2 and 12 gives 4.
				iPrevious = -1;
                
				if(l < 225 && Native.native_getInteger(Global.GET_COUNTRACK_INT) > 0) {
					iDir = getEnvironment(l);
					if (iDir > 0) {
						if((iDir & 1) > 0) iDir &= 1;
						if((iDir & 2) > 0) iDir &= 2;
						if((iDir & 4) > 0) iDir &= 4;
						iSelected = l;
					}
				} else if (l >= POS_RACK) getLettersBack( 0);
			}
			bToJNI = 1;
			invalidate();
			return;
		}
		//--------------------------
		// Display message or definition
		//--------------------------
		if (l == -2 && (options.optionsArray[Options.OPTION_SHOW] & (Options.F_TOP | Options.F_TOPPING)) == Options.F_TOP)  {
			Snackbar snackbar = Snackbar.make(this, Native.native_getString(
					Global.GET_HINT_STRING), Snackbar.LENGTH_LONG);
			TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
			if(textView != null) {
				textView.setMaxLines(3);
			}
			snackbar.show();
		} else if(l >= 0 && Native.native_setInteger(Global.SET_WORDFROMBOARD_INT, l) > 0){
			if (mListener != null) {
				if(Global.DEBUG)Log.i(MY_DEBUG_TAG,"display definition ");
				mListener.onBoardViewRequest(2); //	Request to display definition
			}
		}
	}

	public void mouseMove(int x, int y) {

		// Keeps the floating tile centred on the finger and one tile above it, in parent
		// coordinates.
		if (BoardFragment.tileView.getVisibility() == VISIBLE) {
			int tw = BoardFragment.tileView.getWidth();
			BoardFragment.tileView.setX(ox + x - tw / 2);
			BoardFragment.tileView.setY(oy + y - tw);
			y -= oy;
		}
        //	Move letters to follow the move on the rack
		if(BoardFragment.tileView.getVisibility() == VISIBLE && iPrevious >= 0) {
			// Rack reorder: when a rack drag passes over another rack letter, the letters in
			// between shift one step toward the gap, so the gap follows the finger; e.g. source
			// 245 over 247 copies 246 to 245 and 247 to 246, empties 247 and makes it the new
			// source.
			int l = getCurrentPos(x, y);
			if(l != iPrevious && l >= POS_RACK && iPrevious >= POS_RACK
					&& BoardViewModel.boardContents[l] > 32){
				if(iPrevious < l){
					for( ; iPrevious < l; iPrevious++){
						BoardViewModel.boardContents[iPrevious] = BoardViewModel.boardContents[iPrevious + 1];
					}
				} else {
					for( ; iPrevious > l; iPrevious--){
						BoardViewModel.boardContents[iPrevious] = BoardViewModel.boardContents[iPrevious - 1];
					}
				}
				BoardViewModel.boardContents[l] = 32;
				iPrevious = l;
				bToJNI = 1;
				invalidate();
			}
			return;	
		} else if (iSelected >= 0 && iLastLetter < 0) {  // User is moving the direction arrow
       		int iNewDir = iDir;
        	int l = getCurrentPos(x,y );
          	if(l >= 225) return;
        	int col = DUP_COLUMN(l);
        	int line = DUP_LINE(l);
        	int selCol = DUP_COLUMN(iSelected);
        	int selLine = DUP_LINE(iSelected);
			int dCol = Math.max(selCol-col,  col-selCol);
			int dLine = Math.max(selLine-line,  line-selLine);
        	if(dCol > dLine){		// Horizontale mouvement
            	if(col > selCol) iNewDir = 1;
            	else iNewDir = 4;
     		} else if(dCol < dLine){
            	if(line > selLine) iNewDir = 2;
            	else iNewDir = 8;
            }	
            if(iNewDir != iDir) {	
            	l = getEnvironment(iSelected);
            	if ((l & iNewDir) > 0) {
					iDir = iNewDir;
					bToJNI = 1;
					invalidate();
				}
			}
		}

	}

	@Override
	public boolean performClick(){
	    // Calls the super implementation, which generates an AccessibilityEvent
	    // and calls the onClick() listener on the view, if any
	    return super.performClick();
	}

	//-----------------------------------------
	// Mouse Event Up
	//-----------------------------------------
  	public void mouseUp(int x, int y) {

		// The floating tile is hidden on every release.
		View v = BoardFragment.tileView;
		if(v.getVisibility() == VISIBLE) {
			y -= oy;
			v.setVisibility(INVISIBLE);
		}

		// Only a drag continues past this point.
		if(iPrevious < 0) return;

		int l = getCurrentPos(x,y);
    	bToRack = l >= POS_RACK ? 1 : 0;

		// A drop off target, onto a committed letter, or onto a board square with no allowed
		// direction restores the letter to its source.
		if(l < 0 || (BoardViewModel.boardContents[l] & 0x80) != 0
			|| (bToRack == 0 && getEnvironment(l) == 0 )) {
				cancelDrag();
            	return;
		}

		final byte old = BoardViewModel.boardContents[l];
		// On an empty target, a joker dropped on the board is written as '_' and gets recorded
		// only when setJoker supplies its letter; every other drop goes through placeLetter.
		if(old == 32) {	// Selected square is empty
			if (bToRack == 0 && cCurrent == '_') {
				BoardViewModel.boardContents[l] = '_';
			} else placeLetter(l);
		} else {
			byte cDisplaced = old;
			// On an occupied target, a lowercase letter displaced by a rack drag reverts to '_';
			// rack-to-rack drops shift the letters between the two slots, and other drops swap the
			// displaced letter into the source.
			if ((cDisplaced >= 'a') && (iPrevious >= POS_RACK)) cDisplaced = '_';

			if(bToRack > 0 && iPrevious >= POS_RACK) {
				int p = iPrevious;
				if (p < l) {
					while (p < l) {
						BoardViewModel.boardContents[p] = BoardViewModel.boardContents[p + 1];
						p++;
					}
				} else {
					while (p > l) {
						BoardViewModel.boardContents[p] = BoardViewModel.boardContents[p - 1];
						p--;
					}
				}
			} else BoardViewModel.boardContents[iPrevious] = cDisplaced;
			placeLetter(l);
		}

		if(Global.DEBUG)
			Log.i(MY_DEBUG_TAG,"mouseUp i = " + l +" boardContents[i] " +
				BoardViewModel.boardContents[l] + "old" + old);


		// A lowercase letter landing on the rack becomes '_' again; a joker landing on the board
		// triggers placeJoker.
		if(bToRack > 0) {
			if(BoardViewModel.boardContents[l] >= 'a') BoardViewModel.boardContents[l] = '_';
		} else if(BoardViewModel.boardContents[l] == '_') {
			placeJoker(l);
			if(Global.DEBUG)Log.i(MY_DEBUG_TAG,
                    "Joker iPrevious = " + iPrevious);
		}

		bToJNI = 1;
        invalidate();

	}

    /**
     * Ignores values below 32, which covers 0 and every byte with the high bit set.
     */
    private void ChangeBoardContent(int p, byte c) {
      	if(c < 32) return;
      	BoardViewModel.boardContents[p] = c;
		return;
	}

	/**
	 * A non-zero bAll only forgets the placed list without moving letters; otherwise the last
	 * placed letter returns to its recorded rack slot, or to the first slot holding 32 or less
	 * when that slot is taken.
	 */
	public void getLettersBack(int bAll) {
		if(Global.DEBUG){
			if(iLastLetter >= 0)
				Log.i(MY_DEBUG_TAG,
					"getLettersBack iLastLetter: " + iCurrentLetters[iLastLetter ] 
					+ " at " + iLastLetter + " bAll: " + bAll);
			else Log.i(MY_DEBUG_TAG,
					"getLettersBack at " + iLastLetter + " bAll: " + bAll);
		}
		
		if(bAll != 0){
			iLastLetter = -1;
			return;
		}
		if(iLastLetter >= 0){
			int boardIndex = iCurrentLetters[iLastLetter];
			int rackIndex = iCurrentLetters[iLastLetter + 12];

        	// Verify place on the board
            if (BoardViewModel.boardContents[boardIndex] == 32 || (BoardViewModel.boardContents[boardIndex] & 0x80) != 0) {
                // An empty or committed recorded square means the list is stale, so it is dropped
                // without a redraw.
                iLastLetter = -1;
                return;
            }

            if (BoardViewModel.boardContents[POS_RACK + rackIndex] > 32){
                for (rackIndex = 0; BoardViewModel.boardContents[POS_RACK + rackIndex] > 32; rackIndex++) ;
            }

			// A joker that was given a letter returns to the rack as '_'.
			if(BoardViewModel.boardContents[boardIndex] >= 'a') BoardViewModel.boardContents[boardIndex] = '_';
			ChangeBoardContent(rackIndex + POS_RACK,BoardViewModel.boardContents[boardIndex]);
			ChangeBoardContent(boardIndex, (byte) ' ');
			// The cursor, if any, moves to the freed square.
			if (iSelected >= 0) {
				iSelected = boardIndex;
			}
			iLastLetter--;
		}
        bToJNI = 1;
		invalidate();
	}

	//-----------------------------------------
	// Cancel the drag of a letter 
	//-----------------------------------------
   	private void cancelDrag() {
	   	// Puts cCurrent back on its source square.
	   	if(iPrevious >= 0) {
		   	BoardViewModel.boardContents[iPrevious] = (byte) cCurrent; 
	       	iPrevious = -1;
	   	}  
   		View v = BoardFragment.tileView;
		if(v.getVisibility() == VISIBLE) v.setVisibility(INVISIBLE);
        bToJNI = 1;
        invalidate();
   	}
	//-----------------------------------------
	// Asks the listener for the joker's letter
	//-----------------------------------------
	private void placeJoker(int i) {
		// Only one joker request is pending at a time; further calls are ignored until setJoker
		// resets iJokerTo.
		if(iJokerTo != -1) return;			// Joker already being placed
	 	iJokerTo = i;
	 	if (mListener != null) {
			if(Global.DEBUG)
				Log.i(MY_DEBUG_TAG,
					"placeJoker");
			mListener.onBoardViewRequest(0);	// Request the joker letter
		 }
	}

	//-----------------------------------------
	// Sets the letter chosen for the joker
	//-----------------------------------------
	public void setJoker(int i) {
       	// i is or-ed with 0x60, so 1 gives 'a' (0x61) and 3 gives 'c'; 0 gives 96, and any result
       	// outside 97..126 clears the target square and puts '_' back on iJokerFrom.
       	byte c = (byte) (i | 0x60);
		if(c <= 96 || c >= 127) {			//---No valid letter: put the joker back
       		if(iJokerTo < 0) {
				// Shown when no target square was recorded.
				String str = "iJokerTo :" + iJokerTo + " If you can reproduce this please send a bug report to support@app.example.";
				Toast.makeText(getContext(), str, Toast.LENGTH_LONG).show();
			} else ChangeBoardContent(iJokerTo, (byte) 32);
	 		ChangeBoardContent(iJokerFrom, (byte) '_');
			iPrevious = -1;
		} else {
			// With a cursor set, the tap path inserts from the joker's rack slot; otherwise the
			// drag path places it on the drop square; both end with iPrevious at -100.
			cCurrent = c;
			if(iSelected >= 0) insertLetterFromPos(iJokerFrom);
			else placeLetter(iJokerTo);
			iPrevious = -100;
		}
		iJokerTo = -1;
		bToJNI = 1;
        invalidate();
	}

	/**
	 * Writes cCurrent at l and keeps iCurrentLetters in step: a board-to-board move rewrites the
	 * matching entry, another board placement appends unless the last entry is already l, and a
	 * move from the board to the rack removes the entry.
	 */
	private void placeLetter(int l){
		BoardViewModel.boardContents[l] = (byte) cCurrent;
		int i = 0;

		if(l < POS_RACK) {
			if(iPrevious >= 0 && iPrevious < POS_RACK){
				// Letter moved on the board: update its position
				for(; i <= iLastLetter; i++){
					if(iCurrentLetters[i] == iPrevious){
						iCurrentLetters[i] = l;
						break;		
					}
				}	
			} else if(iLastLetter < 0 || iCurrentLetters[iLastLetter] != l){
				iCurrentLetters[++iLastLetter] = l;
			}
		} else if(iLastLetter >= 0 && iPrevious < POS_RACK) {
			// Letter back to the rack: remove it from the placed letters
			for(; i < iLastLetter; i++){
				// E.g. list 40,41,42 with iPrevious 41: both halves shift to 40,42 and iLastLetter
				// becomes 1; if iPrevious is the last entry the loop finds nothing and the
				// decrement alone drops it.
				if(iCurrentLetters[i] == iPrevious){
					for(; i < iLastLetter; i++){
						iCurrentLetters[i] = iCurrentLetters[i + 1];
						iCurrentLetters[i + 12] = iCurrentLetters[i + 13];
					}
					break;
				}
			}
			iLastLetter--;
		}

		// -100 tells the next onDraw that a placement has just happened.
		iPrevious = -100;

	}

	//-----------------------------------------
	// Place a rack letter on the selected board square
	//-----------------------------------------
  	private void insertLetterFromPos(int k) {
   		// Places cCurrent at the cursor, records its rack slot, empties that slot, then advances
   		// the cursor.
   		int line, iStep, col;

     	placeLetter(iSelected);

    	// placeLetter has just appended the cursor square, so iLastLetter points at the new entry.
    	iCurrentLetters[iLastLetter + 12] = k - POS_RACK;
     	// Empty rack square
     	BoardViewModel.boardContents[k] = 32;
    	bToRack = 0;
    	iStep = 0;

		if(Native.native_getInteger(Global.GET_COUNTRACK_INT) != 0) {
			//---------------------------------------------
			// Moves the cursor in the selected direction
			//---------------------------------------------
    		col = DUP_COLUMN(iSelected);
    		line = DUP_LINE(iSelected);
    		if(iDir == 8) iStep = -15;
    		else if(iDir == 2) iStep = 15;
    		else if(iDir == 1) iStep = 1;
    		else if(iDir == 4) iStep = -1;
    		// Walks along iDir over occupied squares to the next one holding a space; e.g. cursor
    		// 110, iDir 1, with 111 occupied lands on 112.
    		for(iSelected += iStep; iSelected >= 0 && iSelected < 225 && BoardViewModel.boardContents[iSelected] !=  32;  iSelected += iStep);
    		// The cursor is dropped when the walk leaves the grid, reaches content 0 or changes
    		// both row and column (moving right from column 14 wraps to the next line), when iDir
    		// has no step, or when the native rack count is 0.
    		if(iSelected >= 0) {
     			if(iStep != 0) { 
     				if(BoardViewModel.boardContents[iSelected] == 0
     					|| (col != DUP_COLUMN(iSelected) && line != DUP_LINE(iSelected))) iSelected = -1;
     			} else iSelected = -1;
			} else iSelected = -1;
		} else iSelected = -1;
		
		bToJNI = 1;
		invalidate();
  	}	

	/**
	 * Forgets the placed letters without touching the board, just as getLettersBack with a
	 * non-zero bAll does.
	 */
	public static void resetCurrentLetter() {
		iLastLetter = -1;
	}
}
