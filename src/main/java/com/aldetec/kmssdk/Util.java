/*
 * Byte-array helpers for the SDK: hex conversion both ways, slicing and joining, random bytes from
 * one shared SecureRandom, and block padding where each added byte holds the pad length.
 */
package com.aldetec.kmssdk;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

public class Util {
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * A byte array is returned as the same instance. Anything else is cast to String and parsed as
     * hex, so any other type throws ClassCastException.
     */
    public static byte[] toBytes(Object data) {
        if (data instanceof byte[]) {
            return (byte[]) data;
        }
        return HexFormat.of().parseHex((String) data);
    }

    public static String toHexStr(byte[] data) {
        return HexFormat.of().formatHex(data);
    }

    public static void printHexstr(String label, byte[] data) {
        System.out.printf("%s:%s\n", label, toHexStr(data));
    }

    public static byte[] subBytes(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    public static byte[] random(int size) {
        byte[] out = new byte[size];
        secureRandom.nextBytes(out);
        return out;
    }

    public static byte[] padData(byte[] data, int blockSize) {
        // The pad is always 1 to blockSize, never 0. For example, 20 bytes with block 16 gives pad
        // 12 and a 32-byte result, and 32 bytes gains a full extra block of 16.
        int pad = blockSize - data.length % blockSize;
        byte[] out = Arrays.copyOf(data, data.length + pad);
        Arrays.fill(out, data.length, out.length, (byte) pad);
        return out;
    }

    public static byte[] unpadData(byte[] data) {
        // Drops as many trailing bytes as the last byte's unsigned value.
        return subBytes(data, 0, data.length - (data[data.length - 1] & 0xff));
    }

    public static byte[] joinBytes(byte[] first, byte[] second) {
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }
}
