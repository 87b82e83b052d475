/*
 * Exposes string-table entry 268 as a shared static constant.
 */
package appupdate.core;

public abstract class Constants {

    public static final String configValue =
            StringTable.get(268);
}
