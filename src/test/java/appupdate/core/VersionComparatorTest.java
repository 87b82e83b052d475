/*
 * Pins VersionComparator. different compares trimmed text ignoring case and answers false for
 * empty, null or over-long input; newer compares dotted numeric parts by value, then
 * release-candidate suffixes.
 */
package appupdate.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The version comparison that the app calls.
 */
public class VersionComparatorTest {
    /**
     * 130 characters, over the length that both methods accept.
     */
    static final String LONG = "1." + "0".repeat(128);

    @Test
    public void differentIgnoresCaseAndSpacesAndRefusesEmptyNullOrOverLongInput() {
        assertTrue(VersionComparator.different("1.39", "1.40"));
        assertFalse(VersionComparator.different("1.0RC1", " 1.0rc1 "));
        assertFalse(VersionComparator.different("1.39", ""));
        assertFalse(VersionComparator.different(null, "1.40"));
        assertFalse(VersionComparator.different("1.39", LONG));
    }

    @Test
    public void newerComparesDottedPartsThenReleaseCandidates() {
        assertTrue(VersionComparator.newer("1.39", "1.40"));
        assertFalse(VersionComparator.newer("1.40", "1.39"));
        assertFalse(VersionComparator.newer("1.2", "1.2.0"));
        // 10^20 − 1 against 10^20: parts are compared by value even beyond the long range.
        assertTrue(VersionComparator.newer("1.99999999999999999999", "1.100000000000000000000"));
        // A release beats its candidate, a later candidate beats an earlier one whatever the case,
        // and 1.3beta is not counted newer than 1.2.
        assertTrue(VersionComparator.newer("1.2rc1", "1.2"));
        assertTrue(VersionComparator.newer("1.2rc1", "1.2RC2"));
        assertFalse(VersionComparator.newer("1.2", "1.2rc3"));
        assertFalse(VersionComparator.newer("1.2", "1.3beta"));
        assertFalse(VersionComparator.newer(null, "1.3"));
        assertFalse(VersionComparator.newer("1.2", LONG));
    }
}
