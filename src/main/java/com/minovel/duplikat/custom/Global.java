package com.minovel.duplikat.custom;

import android.util.Log;

/**
 * Static holder for the identifiers passed to Native calls and for app-wide state shared between
 * screens.
 */
public class Global {

    /**
     * Every Log call in this class runs only when this is true.
     */
    public static boolean DEBUG;

    public static final int TV_MENU = (1);
    public static final int TV_BOARD = (2);
    public static final int TV_SCORE = (3);
    public static final int TV_WORDS = (4);

	/* Messages */
    public static final int SCRAMBLE_MESSAGE = (200);
    public static final int VALIDATE_MESSAGE = (201);
    public static final int RECALL_MESSAGE = (202);
    public static final int PREVIOUS_MESSAGE = (203);
    public static final int PREPARE_MESSAGE = (204);
    public static final int START_HARDJOB_MESSAGE = (205);
    public static final int NEWGAME_MESSAGE = (206);
    public static final int SAVEAPPINI_MESSAGE = (207);
    public static final int NEWCLUE_MESSAGE = (208);
    public static final int SAVEGAME_MESSAGE = (209);
    public static final int GET_AVAILABLE_LETTERS = (210);

/* native data identifiers */

    public static final int BOARD_ARRAY = (101);
/* return a two-dimensional array containing the current board */

    public static final int GET_FRAME_ARRAY = (102);
/* return an array containing the frame */

    public static final int GET_VALUE_ARRAY = (104);
/* return an array containing the letter values */

    public static final int GET_JOKER_ARRAY = (105);

    public static final int SET_BOARD_INT = (106);
/* set the board */

    public static final int GET_AVAILABLE_ARRAY = (107);
    /**
     * Same value, 107, as GET_AVAILABLE_ARRAY and SET_AVAILABLE_STRING, so the number alone cannot
     * tell these three apart, and a Java switch cannot list two of them as cases.
     */
    public static final int GET_AVAILABLE_STRING = (107);
    public static final int SET_AVAILABLE_STRING = (107);
/*
 * return an array containing the available letters */

    public static final int GET_BESTSCORE1_INT = (108);
/* return the best score as an integer */

    public static final int SET_TIMER_INT = (109);
/* set the timer limit */

    public static final int GET_GAME_DESCRIPTION_STRING = (110);
/* return a string describing the current word */

    public static final int GET_RELIQUAT_STRING = (111);
/* return a string describing the letters left over */

    public static final int GET_VALIDATION_INT = (112);
/* return the validation state of the current word */

    public static final int GET_TOPSCORE_STRING = (113);
/* return a string containing the top score */

    public static final int GET_PREPARED_STRING = (114);
/* return the prepared string */

    public static final int SET_LANGUAGE_INT = (115);
/* set the language */

    public static final int GET_CHARACTER_STRING = (116);
/* base index of the strings shown on special tiles */

    public static final int RECENTS_ARRAY = (117);
/* return an array containing recent words */

    public static final int HINTS_ARRAY = (118);
/* return an array containing hint data */

    public static final int GET_PIOCHE_ARRAY = (119);
/* return an array containing pioche data */

    public static final int CLEAN_BOARD = (120);

    public static final int GET_ERROR_STRING = (121);
/* return a string containing the stored error */

    public static final int GET_OPTIONS_ARRAY = (122);
    /**
     * Same value, 122, as GET_OPTIONS_ARRAY; Options sends it through native_sendData and reads it
     * through receiveData.
     */
    public static final int SET_OPTIONS_ARRAY = (122);

    public static final int GET_GAME_HTML = (123);
/* return a string containing the game as HTML */

    public static final int GET_NTILES_INT = (124);
/* return the number of tiles */

    public static final int GET_NLETTERS_INT = (125);
/* return the number of letters */

    public static final int GET_PIOCHEREF_ARRAY = (126);
/* return the pioche reference data */

    public static final int GET_COUNTRACK_INT = (127);
/* return the rack letter count */

    public static final int GET_COUNTBOARD_INT = (128);
/* return the count of letters on the board */

    public static final int GET_BESTSCORE1_CHAR = (129);
/* return the best score as characters */

    public static final int GET_CURRENTMOVE_INT = (130);
/* return nCurrentMove */

    public static final int GET_TOTALMOVES_INT = (131);
/* return nTotalMoves */

    public static final int GET_CURRENTGAME_INT = (132);
/* return nCurrentGame */

    public static final int GET_ENDGAME_INT = (133);
/* return bEndGame */

    public static final int GET_ENTRYMODE_INT = (134);
/* return iEntryMode */

    public static final int SET_ENTRYMODE_INT = (135);
/* set iEntryMode */

    public static final int SET_ENDGAME_INT = (136);
/* set bEndGame */

	public static final int GET_WORDS_HTML = (140);
/* return the words as HTML */

    public static final int GET_RACK_STRING = (141);
/* return the rack */
    public static final int GET_FILTER_STRING = (142);
/* return the filter */

    public static final int SET_RACK_STRING = (143);
/* set the rack */

    public static final int SET_FILTER_STRING = (144);
/* set the filter */

    public static final int GET_BUFFER_STRING = (145);
/* return the buffer string */

    public static final int GET_BESTMOVES_HTML = (146);
/* return a HTML string of best moves */

    public static final int GET_MESSAGE_STRING = (147);

    public static final int GET_HINT_STRING = (148);
/* return the hint */

    public static final int GET_HINT_INT = (149);

    public static final int SET_HINT_INT = (150);

    public static final int GET_GAMETITLE_STRING = (151);
/* return the game title */

    public static final int GET_GAMEDETAILS_STRING = (152);
/* return the game description */

    public static final int GET_FILENAME_STRING = (153);
/* get the file name of the game */

    public static final int SET_FILENAME_STRING = (154);
/* name of open game*/

    public static final int SET_DOWNLOADS_STRING = (155);
/* Set  filesDir*/

    public static final int GET_DICTIONARY_STRING = (156);
/* return the name of current DIctionary*/

    public static final int SET_NEWRACK_STRING = (157);
/* set a new rack */

    public static final int SET_GAMETITLE_STRING = (158);

    public static final int GET_GAMEASLIST_HTML = (159);
/* HTML list of the formed words*/

    public static final int SET_WORD_STRING = (160);
/* Provide aWord to findWord
 * */

    public static final int GET_WORD_STRING = (161);
/* return the word */

    public static final int GET_DRAW_STRING = (162);
/* return the first rack of the draw */

    public static final int SET_DRAW_STRING = (163);
/* set the draw */

    public static final int SET_TOPPING_INT = (164);
/* set topping */

    public static final int SET_SHOWTOP_INT = (165);
/* set show top */

    public static final int SET_ASSISTANT_INT = (166);
/* set the assistant */

    public static final int GET_PREPAREDWORD_STRING = (167);
/* Get aPreparedWord*/

    public static final int SET_PREPAREDWORD_STRING = (168);
/* Set aPreparedWord */

    public static final int SET_WORDFROMBOARD_INT = (169);
/* setWordFromBoard*/

    public static final int GET_NDRAWS_INT = (170);

    public static final int SET_SHOWOPTION_INT = (171);
/* set the show option */

    public static final int GET_CURRENTRACK_STRING = (172);
/* getCurrentRack*/

    public static final int SET_WORDTOCHECK_STRING = (173);
/* setWordToCheck*/

    public static final int GET_HASCHANGED_INT = (174);
/* to know if bHasChanged*/

    public static final int GET_SHORTFILENAME_STR = (175);
/* short fileName of the game */

    public static final int SET_DEMO_INT = (176);
/* set bDemo */

    public static final int SET_DARKMODE_INT = (177);
/* set dark mode */

    public static final int SET_CURRENTLANGUAGE_INT = (178);
/* set the current language */

    public static final int SET_FILETOREAD_STRING = (179);
/* set Filename to Read*/

    public static final int GET_FILECONTENT_STRING = (180);
/* get the file content */

    public static final int SET_IMPORTGAME_STRING = (181);
/* import a game from a file name */

    public static final int GET_HISTORY_STRING = (182);
/* get the last words */

    public static final int ORTOGRAPH_STRING = (183);

    /**
     * Sits at 300, apart from the 101 to 183 data identifiers and the 200 to 210 messages.
     */
    public static final int SET_LOCALIZED_STRING = 300;
/* set a localized string */



    public static float density;
    public static int width;
    public static int height;
    public static boolean sw600dp;

    public static int currentFragment;
/* id of the current fragment */

    public static int nCurrentMove;
    public static int nCurrentGame;
    public static int nTotalMoves;

    public static int hasChanged;

    public static int bEndGame;
/* counting stops once the game has ended */

    public static int iEntryMode;

    /**
     * Only read in this class by the debug logs below.
     */
    public static int dwTime;

    public static int iTimeLimit;

    /**
     * Single bits, so E_FORCEDRAW and E_FORCEMOVE can be OR'ed into one value.
     */
    public static final int E_FORCEDRAW = 0x01;
/* forced to draw */
    public static final int E_FORCEMOVE = 0x02;
    public static int iOrientation;
    public static boolean bSplit;

    /**
     * 1 while the timer is counting, 0 otherwise; read through isCounting().
     */
    private static int iCounting = 0;
    private static int nActiveAlerts = 0;
    /* Number of alerts currently shown and not yet answered by the user;
     * counting only resumes when none is left.
     * */

    public static final int[] timeLimits = {64000, 15, 30, 60, 120, 180, 300, 600};

    /**
     * Each stopCounting() should be paired with resumeCounting(true); pass false to re-check the
     * conditions without closing an alert. A null argument throws NullPointerException on
     * unboxing.
     */
    public static void resumeCounting(Boolean bAlertClosed) {
        Options options = Options.getInstance();
        // Not floored at zero; the test below uses <= 0, so a negative count still lets counting
        // resume.
        if (bAlertClosed) nActiveAlerts--;
        // Counting resumes only if the timer option is non-zero, the game has not ended and no
        // alert is left.
        if (options.optionsArray[Options.OPTION_CHRONO] != 0 && bEndGame <= 0 && nActiveAlerts <= 0)
            iCounting = 1;
        else iCounting = 0;
        if (DEBUG)
            Log.i("DUPLIKATE", "restoreCounting " + dwTime + " on: " + iCounting + " alerts :" + nActiveAlerts);
    }

    /**
     * Always stops the timer, even if it was already stopped, and adds one open alert.
     */
    public static void stopCounting() {
        iCounting = 0;
        nActiveAlerts++;
        if (DEBUG)
            Log.i("DUPLIKATE", "stopCounting " + dwTime + " alerts :" + nActiveAlerts);
    }

    /**
     * Returns 1 or 0, not a boolean.
     */
    public static int isCounting() {
        return iCounting;
    }

}
