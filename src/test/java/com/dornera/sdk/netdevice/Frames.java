package com.dornera.sdk.netdevice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/**
 * Builds frames as a device sends them and checks the frame rules on frames the SDK sends.
 */
final class Frames {

    /** A device frame; the mark code and payload are given plain and go out with 0x33 added. */
    static byte[] device(int deviceId, int markCode, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        return device(deviceId, markCode, bytes);
    }

    static byte[] device(int deviceId, int markCode, byte[] payload) {
        byte[] data = new byte[payload.length + 18];
        data[8] = (byte) 0xA0;
        data[10] = (byte) (markCode + 0x33);
        data[11] = (byte) ((markCode >> 8) + 0x33);
        for (int i = 0; i < payload.length; i++) {
            data[12 + i] = (byte) (payload[i] + 0x33);
        }
        return seal(data, deviceId);
    }

    /** Start and end bytes, length byte, address (low byte first) and checksum of a sent frame. */
    static void assertFrame(byte[] frame, int deviceId) {
        assertArrayEquals(seal(frame.clone(), deviceId), frame);
    }

    private static byte[] seal(byte[] data, int deviceId) {
        data[0] = data[7] = 0x68;
        for (int i = 1; i < 7; i++) {
            data[i] = (byte) 0x88;
        }
        data[9] = (byte) (data.length - 12);
        for (int i = 0; i < 4; i++) {
            data[data.length - 6 + i] = (byte) (deviceId >> (8 * i));
        }
        int sum = 0;
        for (int i = 0; i < data.length - 2; i++) {
            sum += data[i] & 0xff;
        }
        data[data.length - 2] = (byte) sum;
        data[data.length - 1] = 0x16;
        return data;
    }

    private Frames() {
    }
}
