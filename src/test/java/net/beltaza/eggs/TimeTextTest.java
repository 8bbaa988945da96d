/*
 * Checks TimeText.format on a number of seconds. It shows at most two adjacent units, drops a zero
 * second unit, prints negatives as 0s, and reads unit words from a section with defaults for the
 * rest.
 */
package net.beltaza.eggs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TimeTextTest {

    @Test
    void showsAtMostTwoAdjacentUnits() {
        TimeText text = new TimeText(null);
        // 93,784 s is 1d 2h 3m 4s, so only the largest two adjacent units are kept.
        assertEquals("1d 2h", text.format(93_784));
        assertEquals("1h", text.format(3_601));
        // The unit next to days is hours, which is 0 here, so the 3 s are not shown.
        assertEquals("5d", text.format(5 * 86_400 + 3));
        assertEquals("2m 5s", text.format(125));
        assertEquals("30s", text.format(30));
        assertEquals("0s", text.format(0));
        assertEquals("0s", text.format(-7));
    }

    @Test
    void unitWordsComeFromTheSectionWithDefaults() {
        TimeText text = new TimeText(Support.yaml("day: ' Tage'\nsecond: sek"));
        // The configured word ' Tage' is used with its leading space, while hours keep the default
        // h.
        assertEquals("1 Tage 2h", text.format(93_600));
        assertEquals("0sek", text.format(0));
    }
}
