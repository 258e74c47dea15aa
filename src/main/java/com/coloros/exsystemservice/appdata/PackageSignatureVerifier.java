/*
 * Accepts a package only if its name is one of two fixed names and the uppercase hex SHA-256 of
 * its first APK signing certificate equals the expected digest for that name. isTrustedPackage
 * drives the check, hashing with sha256 and rendering the hash with toHexString for string
 * comparison. No state is kept between calls.
 */
package com.coloros.exsystemservice.appdata;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageSignatureVerifier {
    private static final String HOST_CL = "com.coloros.backuprestore";
    private static final String HOST_CLOUD = "com.heytap.cloud";

    public static boolean isTrustedPackage(Context context, String pkgName) {
        // Unlisted names are rejected before any package manager lookup.
        if (!(HOST_CL.equals(pkgName) || HOST_CLOUD.equals(pkgName))) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            // GET_SIGNING_CERTIFICATES fills signingInfo; a package that is not installed yields
            // false.
            packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        Signature[] apkSigners = packageInfo.signingInfo.getApkContentsSigners();
        String sha256Digest;
        if (apkSigners != null && apkSigners.length > 0) {
            // Only the first signer's certificate is hashed; any others are ignored.
            byte[] bytes = apkSigners[0].toByteArray();
            byte[] sha256Bytes = sha256(bytes);
            Log.d("VerifyUtil", "verifySignature , bytes:" + bytes.length + ",sha256Bytes:" + (sha256Bytes != null ? sha256Bytes.length : 0));
            sha256Digest = toHexString(sha256Bytes);
        } else {
            sha256Digest = "";
        }
        if (HOST_CL.equals(pkgName)) {
            Log.d("VerifyUtil", " SHA256 of " + pkgName + ", " + sha256Digest);
            // The comparison is case-sensitive, so toHexString must keep emitting uppercase
            // digits.
            return "BC707FE8B7BE5AACB63752905171C24B5CC7256F945F3486274579013FAA1D82".equals(sha256Digest);
        }
        if (HOST_CLOUD.equals(pkgName)) {
            Log.d("VerifyUtil", " SHA256 of " + pkgName + ", " + sha256Digest);
            return "ABD92FAAB81EFF0F1B3216F52B289B67D04DC035CDF208288DC334842D376889".equals(sha256Digest);
        }
        return false;
    }

    private static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X pads each byte to two uppercase digits, e.g. 0x0A becomes 0A, so a 32-byte
            // digest gives 64 characters.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static byte[] sha256(byte[] data) {
        try {
            // A missing algorithm returns null, which toHexString turns into an empty string.
            return MessageDigest.getInstance("SHA256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
