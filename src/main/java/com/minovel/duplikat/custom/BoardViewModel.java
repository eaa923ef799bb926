package com.minovel.duplikat.custom;

/**
 * Copies of the engine's arrays that the views draw from: the board and rack (101), the premium
 * squares (102), the letter values (104), recent and hint marks (117, 118), the picker's letters
 * (105, 107) and the bag (119, 126).
 */
public class BoardViewModel {
    public static int initialized;
    public static final byte[] boardContents = new byte[255];
    public static final byte[] cRecents = new byte[255];
    public static final byte[] cHints = new byte[255];
    public static final byte[] boardFrame = new byte[225];
    public static final byte[] values = new byte[30];
    public static final byte[] available = new byte[30];
    public static final byte[] cPioche = new byte[120];
    public static final byte[] cRefPioche = new byte[120];
}
