/*
 * Builds an RSA public key from a modulus and exponent through the standard KeyFactory.
 */
package com.coloros.exsystemservice.secrecy;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

public class RsaKeys {
    /**
     * Returns null after printing the stack trace if no RSA factory is available or it rejects the
     * spec, so callers must check for null.
     */
    public static PublicKey createPublicKey(BigInteger modulus, BigInteger exponent) {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
        try {
            return KeyFactory.getInstance("RSA").generatePublic(spec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }
    }
}
