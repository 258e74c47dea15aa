/*
 * Plain JVM tests, with no Android runner, for the RC4 helpers, the hex and long conversions, and
 * building an RSA public key from a modulus and exponent. The RC4 test runs the key schedule into
 * a 256-byte state and encrypts in place, then schedules again from the same key and runs crypt a
 * second time to get the text back.
 */
package com.coloros.exsystemservice.secrecy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class SecrecyTest {

    @Test
    public void rc4MatchesKnownCipherTextAndReverses() {
        byte[] state = new byte[256];
        Rc4Cipher.keySchedule(state, "Key".getBytes(StandardCharsets.US_ASCII));
        byte[] data = "Plaintext".getBytes(StandardCharsets.US_ASCII);
        Rc4Cipher.crypt(state, data);
        assertEquals("bbf316e8d940af0ad3", Rc4Cipher.bytesToHex(data));

        // The state was changed by the first crypt, so it is rebuilt from the key to restart the
        // keystream; applying the same keystream again restores the original bytes.
        Rc4Cipher.keySchedule(state, "Key".getBytes(StandardCharsets.US_ASCII));
        Rc4Cipher.crypt(state, data);
        assertEquals("Plaintext", new String(data, StandardCharsets.US_ASCII));
    }

    @Test
    public void hexHelpers() {
        // Hex digits are read case-insensitively, two per byte: "0fA0" gives 0x0f then 0xa0.
        assertArrayEquals(new byte[] {0x0f, (byte) 0xa0}, Rc4Cipher.hexToBytes("0fA0"));
        // A non-hex digit and an odd digit count both throw rather than yielding a partial array.
        assertThrows(IllegalArgumentException.class, () -> Rc4Cipher.hexToBytes("0g"));
        assertThrows(IllegalArgumentException.class, () -> Rc4Cipher.hexToBytes("abc"));
        // On the same odd-length input the fallback returns a 256-entry table in which each index
        // holds its own value, so entry 200 is (byte) 200.
        byte[] identity = Rc4Cipher.hexToBytesOrIdentity("abc");
        assertEquals(256, identity.length);
        assertEquals((byte) 200, identity[200]);
        // The long becomes eight big-endian bytes: 258 is 0x0102, so the hex is
        // "0000000000000102".
        assertEquals("0000000000000102", Rc4Cipher.bytesToHex(Rc4Cipher.longToBytes(258L)));
    }

    @Test
    public void rsaPublicKeyFromModulusAndExponent() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        BigInteger modulus = ((RSAPublicKey) generator.generateKeyPair().getPublic()).getModulus();
        RSAPublicKey key = (RSAPublicKey) RsaKeys.createPublicKey(modulus, BigInteger.valueOf(65537));
        assertEquals(modulus, key.getModulus());
        // A negative modulus gives null rather than an exception.
        assertNull(RsaKeys.createPublicKey(BigInteger.valueOf(-15), BigInteger.valueOf(3)));
    }
}
