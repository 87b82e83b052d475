/*
 * Two string tests on version names: different compares trimmed text case-insensitively, and newer
 * parses dotted numbers with an optional rc suffix. Both return false for null input or input over
 * 128 characters after trimming.
 */
package appupdate.core;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VersionComparator {
    public static boolean different(String installed, String server) {
        if (installed == null || server == null) return false;
        String i = installed.trim();
        String s = server.trim();
        // For example, "1.2A" against " 1.2a" is not different.
        return !i.isEmpty() && !s.isEmpty() && i.length() <= 128 && s.length() <= 128 && !i.equalsIgnoreCase(s);
    }

    public static boolean newer(String installed, String server) {
        if (installed == null || server == null) return false;
        String i = installed.trim();
        String s = server.trim();
        if (i.length() > 128 || s.length() > 128) return false;
        // Dotted numeric version with an optional "rcN" suffix
        Pattern pattern = Pattern.compile("([0-9]+(?:\\.[0-9]+)*)(?:[rR][cC]([0-9]+))?");
        Matcher installedMatcher = pattern.matcher(i);
        Matcher serverMatcher = pattern.matcher(s);
        // Both strings must match the whole pattern, so text like "v1.2" or "1.2 beta" makes the
        // result false.
        if (!installedMatcher.matches() || !serverMatcher.matches()) {
            return false;
        }
        String[] installedParts = installedMatcher.group(1).split("\\.");
        String[] serverParts = serverMatcher.group(1).split("\\.");
        // Parts compare as BigInteger, so long digit runs cannot overflow and "1.10" beats "1.9"
        // (10 > 9); a missing part counts as zero, so "1.2" equals "1.2.0".
        for (int index = 0, max = Math.max(installedParts.length, serverParts.length); index < max; index++) {
            BigInteger installedPart = index < installedParts.length ? new BigInteger(installedParts[index]) : BigInteger.ZERO;
            BigInteger serverPart = index < serverParts.length ? new BigInteger(serverParts[index]) : BigInteger.ZERO;
            int compared = serverPart.compareTo(installedPart);
            if (compared != 0) return compared > 0;
        }
        // A release without a suffix is newer than any release candidate of the same version
        String installedRc = installedMatcher.group(2);
        String serverRc = serverMatcher.group(2);
        // Only equal numbers reach here; two candidates compare by number, so "2.0rc1" installed
        // against "2.0rc3" gives true.
        if (installedRc == null) return false;
        if (serverRc == null) return true;
        return new BigInteger(serverRc).compareTo(new BigInteger(installedRc)) > 0;
    }
}
