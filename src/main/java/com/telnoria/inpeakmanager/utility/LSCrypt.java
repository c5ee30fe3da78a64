/*
 * Hashes a candidate string with SHA-256, renders the digest as lowercase two-digit hex, and
 * reports whether that text equals a stored hex string; if the algorithm is unavailable the result
 * is false.
 */
package com.telnoria.inpeakmanager.utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LSCrypt {
    // Compares the lowercase hex SHA-256 digest of edit with base.
    public static boolean checkPassed(String edit, String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset, so the same text can hash differently
            // where that charset differs.
            digest.update(edit.getBytes());
            byte[] hash = digest.digest();
            StringBuffer hexString = new StringBuffer();

            for (byte aHash : hash) {
                // Masking with 0xff turns the signed byte into 0..255 so %02x writes exactly two
                // digits, e.g. byte -1 becomes "ff".
                hexString.append(String.format("%02x", aHash & 0xff));
            }
            hexString.toString();

            if (hexString.toString().equals(base)) {
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }
}
