/*
 * Checks that OKBLEBeacon.parse reads an iBeacon payload as it appears after Apple's company id,
 * and returns null for a different first byte, a payload shorter than 23 bytes, or null. The
 * asserted major of 40000 exceeds a signed short, so the test passes only because parse reads it
 * unsigned.
 */
package com.jalvevan.super_clock_in.okble.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OKBLEBeaconTest {
    private static final byte[] IBEACON = {0x02, 0x15, (byte) 0xFD, (byte) 0xA5, 0x06, (byte) 0x93, (byte) 0xA4, (byte) 0xE2,
            0x4F, (byte) 0xB1, (byte) 0xAF, (byte) 0xCF, (byte) 0xC6, (byte) 0xEB, 0x07, 0x64, 0x78, 0x25,
            (byte) 0x9C, 0x40, 0x00, 0x02, (byte) 0xC5};

    @Test
    public void parseReadsAnIBeaconAndIgnoresOtherManufacturerData() {
        OKBLEBeacon beacon = OKBLEBeacon.parse(IBEACON, -60);
        assertEquals("FDA50693-A4E2-4FB1-AFCF-C6EB07647825", beacon.getUuid());
        assertEquals(40000, beacon.getMajor());
        assertEquals(2, beacon.getMinor());
        assertEquals(-60, beacon.getRssi());
        byte[] other = IBEACON.clone();
        other[0] = 0x10;
        assertNull(OKBLEBeacon.parse(other, -60));
        assertNull(OKBLEBeacon.parse(new byte[]{0x02, 0x15, 0x01}, -60));
        assertNull(OKBLEBeacon.parse(null, -60));
    }
}
