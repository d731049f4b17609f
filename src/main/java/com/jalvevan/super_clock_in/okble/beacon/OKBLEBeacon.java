package com.jalvevan.super_clock_in.okble.beacon;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

/** One iBeacon seen by a scan: its proximity UUID (upper case 8-4-4-4-12), major, minor and RSSI. */
public class OKBLEBeacon {
    private final String uuid;
    private final int major;
    private final int minor;
    private final int rssi;

    public OKBLEBeacon(String uuid, int major, int minor, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    /**
     * Reads Apple manufacturer data (after the company id): 0x02 0x15, 16 bytes of UUID, major and
     * minor as big-endian unsigned 16-bit, tx power. Null when it is no iBeacon.
     */
    static OKBLEBeacon parse(byte[] appleData, int rssi) {
        if (appleData == null || appleData.length < 23 || appleData[0] != 0x02 || appleData[1] != 0x15) {
            return null;
        }
        ByteBuffer data = ByteBuffer.wrap(appleData, 2, 20);
        String uuid = new UUID(data.getLong(), data.getLong()).toString().toUpperCase(Locale.ROOT);
        return new OKBLEBeacon(uuid, data.getShort() & 0xFFFF, data.getShort() & 0xFFFF, rssi);
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }
}
