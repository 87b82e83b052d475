package appupdate.core;

/**
 * Stand-in for the app's table of hidden strings, which stay hidden: each index gives a
 * placeholder of its own ("s" + n), not the real text. Only index 271, the pattern a package name
 * must match, holds a working value (any dotted Java package name), since a placeholder would stop
 * the update check there.
 */
public final class StringTable {

    public static String get(int index) {
        // Different indexes always give different texts, so keys taken from here never collide.
        return index == 271 ? "[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+" : "s" + index;
    }
}
