/*
 * Singleton holding the user settings: ten integer slots in optionsArray plus static flags for
 * demo mode, dark mode and the app's files folder. restorePreferences fills them from the
 * "Dup_Preferences" store and the device configuration, sendOptions pushes them to the native
 * layer, receiveOptions pulls part of them back, and savePreferences writes them out again.
 * restorePreferences should run before sendOptions, since the downloads and isDark values sent to
 * native are only set there.
 */
package com.minovel.duplikat.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.minovel.duplikat.BuildConfig;
import com.minovel.duplikat.Native;
import com.minovel.duplikat.R;

import java.util.Objects;

public class Options {

    public static boolean isDark;
    public static String downloads;
    public static byte[] szLW = {87, 76};

    public static int iLanguage = 0;
// language like in resources
    public static final int L_FRENCH = 0;
    public static final int L_ENGLISH = 1;
    public static final int L_GERMAN = 2;
    public static final int L_SPANISH = 3;
    public static final int L_ITALIAN = 4;
    public static final int L_ROMANIAN = 5;
    public static final int L_DUTCH = 6;
    public static final int L_AMERICAN = 7;
    public static final int NB_LANGS = 7;

    public static final int NB_BOARDS = 5;
    public String preparedWord = "";
    public String filePath = "";
    public int backgroundColor = -1;
    public int launches = 0;
    public int rated = 0;

    /**
     * Ten slots, of which only indices 0 to 6 are named. The initializer reads the static bDemo
     * before the constructor overwrites both the slot and the static from the build flavor.
     */
    public int[] optionsArray = {3, 0, 0, 0,
            Options.bDemo, 0, 2, 0, 0, 0};
    public static int bDemo = 1;

    public static final byte OPTION_SHOW = 0;
    public static final byte OPTION_CHRONO = 1;
    public static final byte OPTION_LANGUAGE = 2;
    public static final byte OPTION_BOARD = 3;
    public static final byte OPTION_DEMO = 4;
    public static final byte OPTION_VERSION = 5;
    public static final byte OPTION_VARIOUS = 6;

    /**
     * Bit values overlap (F_TOP and F_EXPLICIT are both 0x01, F_DICT_ODS8 and F_DICT_ENABLE both
     * 0x04), so a bit's meaning depends on which slot it is tested in.
     */
    public static final int F_TOP = 0x01;
    public static final int F_ASSIST = 0x02;
    public static final int F_TOPPING = 0x04;
    public static final int F_EXPLICIT = 0x01;
    public static final int F_ORTOGRAF = 0x02;
    public static final int F_DICT_ODS8 = 0x04;
    public static final int F_DICT_TWL = 0x08;
    public static final int F_DICT_ENABLE = 0x04;
    public static final int F_JOKER = 0x10;

/* singleton */
    private static class OptionsHolder {
        /**
         * The holder class is initialised on the first getInstance call, and JVM class
         * initialisation creates exactly one instance even under concurrent calls.
         */
        private static final Options instance = new Options();
    }
/* actual instance */
    public static Options getInstance() {
        return OptionsHolder.instance;
    }
/* private default constructor */
    private Options() {
        if (Objects.equals(BuildConfig.FLAVOR, "le")) {
            bDemo = 1;
        } else bDemo = 0;
        optionsArray[OPTION_SHOW] = F_TOP | F_ASSIST;
        optionsArray[OPTION_CHRONO] = 0;
        optionsArray[OPTION_LANGUAGE] = 0;
        optionsArray[OPTION_BOARD] = 0;
        optionsArray[OPTION_DEMO] = bDemo;
        optionsArray[OPTION_VERSION] = 0;
        optionsArray[OPTION_VARIOUS] = F_ORTOGRAF;
        backgroundColor = -1;
    }

    public void savePreferences(Context context) {

        // A null context fails at once with a RuntimeException instead of failing inside the
        // preferences call.
        if (context == null) {
            throw new RuntimeException("Context is null");
        }
        SharedPreferences prefs = context
                .getSharedPreferences("Dup_Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("filePath", filePath);
        // The prepared word is saved from the native layer, not from the preparedWord field.
        editor.putString("preparedWord", Native.getString(Global.GET_PREPAREDWORD_STRING));
        editor.putInt("OPTION_SHOW", optionsArray[OPTION_SHOW]);
        editor.putInt("OPTION_CHRONO", optionsArray[OPTION_CHRONO]);
        editor.putInt("OPTION_LANGUAGE", optionsArray[OPTION_LANGUAGE]);
        editor.putInt("OPTION_BOARD", optionsArray[OPTION_BOARD]);
        editor.putInt("OPTION_DEMO", optionsArray[OPTION_DEMO]);
        editor.putInt("OPTION_VERSION", optionsArray[OPTION_VERSION]);
        editor.putInt("OPTION_VARIOUS", optionsArray[OPTION_VARIOUS]);
        editor.putInt("launches", launches);
        editor.putInt("rated", rated);

        // The native layer saves its own settings before the editor commits, and commit writes
        // synchronously on the calling thread.
        Native.native_sendmessage(Global.SAVEAPPINI_MESSAGE, 0);
        editor.commit();

    }

    public void restorePreferences(Context context) {

        if (context == null) {
            throw new RuntimeException("Context is null");
        }
        downloads = context.getFilesDir().getAbsolutePath();
        isDark = (context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        SharedPreferences prefs = context
                .getSharedPreferences("Dup_Preferences", Context.MODE_PRIVATE);
        filePath = prefs.getString("filePath", "");
        preparedWord = prefs.getString("preparedWord", "");
        optionsArray[OPTION_SHOW] = prefs.getInt("OPTION_SHOW", F_TOP | F_ASSIST);
        optionsArray[OPTION_CHRONO] = prefs.getInt("OPTION_CHRONO", 0);
        optionsArray[OPTION_LANGUAGE] = prefs.getInt("OPTION_LANGUAGE", 0);
        optionsArray[OPTION_BOARD] = prefs.getInt("OPTION_BOARD", 0);
        // The default is the current bDemo, which the constructor set from the build flavor.
        optionsArray[OPTION_DEMO] = prefs.getInt("OPTION_DEMO", bDemo);
        optionsArray[OPTION_VERSION] = prefs.getInt("OPTION_VERSION", 0);
        optionsArray[OPTION_VARIOUS] = prefs.getInt("OPTION_VARIOUS", F_ORTOGRAF);
        launches = prefs.getInt("launches", 0);
        // Only the "le" flavor takes demo mode from the stored value; other flavors keep the
        // constructor's 0.
        if (Objects.equals(BuildConfig.FLAVOR, "le"))
            bDemo = optionsArray[OPTION_DEMO];
        rated = prefs.getInt("rated", 0);
    }

    public void setCurrentPath(String fileName) {
        filePath = fileName;
    }

    public void sendOptions(boolean bGame) {
        Native.native_setInteger(Global.SET_SHOWOPTION_INT, optionsArray[OPTION_SHOW]);
        Native.native_setInteger(Global.SET_DEMO_INT, bDemo);
        Native.native_setInteger(Global.SET_DARKMODE_INT, isDark ? 1 : 0);

        if (bGame) {
            Native.native_setString(Global.SET_DOWNLOADS_STRING, downloads);

            // When native reports the file was set, receiveOptions overwrites language, board and
            // various before the byte array below is built, so those values are sent back.
            if (Native.native_setString(Global.SET_FILENAME_STRING, filePath) > 0)
                receiveOptions();
            Native.native_setString(Global.SET_PREPAREDWORD_STRING, preparedWord);
        }

        // Only the first eight slots are copied, each narrowed to a byte; bytes 8 and 9 stay zero.
        byte[] opts = new byte[10];
        for (int i = 0; i < 8; ++i) {
            opts[i] = (byte) optionsArray[i];
        }
        Native.native_sendData(opts, Global.SET_OPTIONS_ARRAY);
    }

    public void receiveOptions() {
        // Language and board are replaced outright; various keeps only the local F_EXPLICIT and
        // F_ORTOGRAF bits OR-ed onto native's, e.g. local 0x0a and native 0x04 give 0x06. The
        // returned array must reach index 6.
        byte[] opt = Native.receiveData(Global.GET_OPTIONS_ARRAY);
        optionsArray[OPTION_LANGUAGE] = opt[OPTION_LANGUAGE];
        optionsArray[OPTION_VARIOUS] =
                opt[OPTION_VARIOUS] | (optionsArray[OPTION_VARIOUS] & (F_EXPLICIT | F_ORTOGRAF));
        optionsArray[OPTION_BOARD] = opt[OPTION_BOARD];
    }

    public int getLanguageFlag() {
        // Any language value without a case, including out-of-range ones, yields the French flag.
        switch (this.optionsArray[OPTION_LANGUAGE]) {
            case L_ENGLISH:
                return R.drawable.uk;
            case L_GERMAN:
                return R.drawable.de;
            case L_SPANISH:
                return R.drawable.es;
            case L_ITALIAN:
                return R.drawable.it;
            case L_ROMANIAN:
                return R.drawable.ro;
            case L_DUTCH:
                return R.drawable.nl;
            case L_FRENCH:
            default:
                return R.drawable.fr;
        }
    }

    public int describeContents() {
        return 0;
    }
}
