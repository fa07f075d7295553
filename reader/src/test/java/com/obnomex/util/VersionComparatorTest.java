/*
 * Pins VersionComparator.compare's sign and length rules: a newer version gives -1 against an
 * older one, the reverse gives 1, and "1.0" equals "1.0.0".
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Versions sort newest first; missing or non-numeric parts count as 0.
 */
public class VersionComparatorTest {

    @Test
    public void newerSortsFirst() {
        assertEquals(-1, VersionComparator.compare("2.1", "2.0.5"));
        assertEquals(1, VersionComparator.compare("2.0.5", "2.1"));
    }

    @Test
    public void missingPartsAreZero() {
        assertEquals(0, VersionComparator.compare("1.0", "1.0.0"));
        assertEquals(0, VersionComparator.compare("3.x.7.9", "3.0.7"));
    }
}
