package appupdate.core;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleHelper {

    /**
     * Returns the first locale of the list.
     */
    public static Locale firstLocale(LocaleList list) {
        // Throws IndexOutOfBoundsException if the list is empty.
        return list.get(0);
    }
}
