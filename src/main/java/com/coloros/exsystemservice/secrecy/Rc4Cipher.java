/*
 * Implements the RC4 stream cipher over a caller-owned 256-byte state array, plus hex and
 * long-to-byte conversions. keySchedule fills the state from a key. crypt then XORs data with the
 * keystream while permuting that same state in place, so the state must be scheduled again from
 * the key before decrypting what it encrypted.
 */
package com.coloros.exsystemservice.secrecy;

import java.nio.ByteBuffer;

public class Rc4Cipher {
    /**
     * Lowercase only, so bytesToHex never emits A to F.
     */
    private static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    // XORs the data in place with the RC4 keystream generated from the given state
    public static void crypt(byte[] state, byte[] data) {
        int i;
        int k = 0;
        int l = 0;
        for (int j = 0; j < data.length; j += 1) {
            k = (k + 1) % 256;
            // The & 0xFF reads the signed byte as 0 to 255 before adding; the state must hold at
            // least 256 entries.
            l = ((state[k] & 0xFF) + l) % 256;

        byte tmp = state[k];
        state[k] = state[l];
        state[l] = tmp;

        i = ((state[k] & 0xFF) + (state[l] & 0xFF)) % 256;
        data[j] = ((byte)(data[j] ^ state[i]));
        }
    }

    static void initIdentity(byte[] state) {
        for (int j = 0; j < 256; j += 1)
            state[j] = ((byte)j);
    }

    public static void keySchedule(byte[] state, byte[] key) {
        int l = 0;
        initIdentity(state);
        int keyLength = key.length;
        for (int j = 0; j < 256; j += 1) {
            // The key is cycled by j % keyLength, so an empty key throws ArithmeticException, and
            // an 8-byte key is reused 32 times.
            l = l + (state[j] & 0xFF) + (key[j % keyLength] & 0xFF);
            l %= 256;

            byte tmp = state[j];
            state[j] = state[l];
            state[l] = tmp;
        }
    }

    public static byte[] hexToBytesOrIdentity(String hex) {
        byte[] bytes;
        // An odd length returns the 256-entry identity table instead of parsing: "abc" gives 0 to
        // 255, while "0aff" gives {0x0a, 0xff}.
        if ((hex.length() & 0x1) != 0) {
            bytes = new byte[256];
            for (int j = 0; j < bytes.length; j += 1)
                bytes[j] = ((byte)j);
        }
        else {
            bytes = hexToBytes(hex);
        }
        return bytes;
    }

    public static byte[] hexToBytes(String hex) {
        int length = hex.length();
        if ((length & 0x1) != 0)
            throw new IllegalArgumentException();

        byte[] bytes = new byte[length >> 1];
        int i = 0;
        int out = 0;
        while (i < length) {
            // Character.digit accepts either case and returns -1 for a non-hex char, which is
            // rejected next; "3F" gives 0x30 | 0xF = 0x3F.
            int high = Character.digit(hex.charAt(i), 16);
            if (high == -1)
                throw new IllegalArgumentException();
            high <<= 4;
            i += 1;
            int low = Character.digit(hex.charAt(i), 16);
            if (low == -1)
                throw new IllegalArgumentException();
            i += 1;
            bytes[out] = ((byte)((high | low) & 0xFF));
            out += 1;
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        int length = bytes.length;
        StringBuilder builder = new StringBuilder(length << 1);
        for (int j = 0; j < length; j += 1) {
            // Masking before the unsigned shift keeps sign bits out: byte -1 gives 0xF0 >>> 4 =
            // 15, so with the next line it prints "ff".
            builder.append(HEX_DIGITS[(bytes[j] & 0xF0) >>> 4]);
            builder.append(HEX_DIGITS[bytes[j] & 0xF]);
        }
        return builder.toString();
    }

    public static byte[] longToBytes(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // ByteBuffer is big-endian by default, so 1L yields seven zero bytes followed by 0x01.
        buffer.putLong(value);
        return buffer.array();
    }
}
