/*
 * Computes SHA-1 and SHA-256 digests of byte arrays, strings and files and turns them into
 * lowercase hex or Base64 text. Each in-memory method creates a fresh MessageDigest, feeds it the
 * whole array and encodes the result with toHex or toBase64. The file methods share
 * sha256FileBytes, which opens the file and streams it through streamSha256. Checked exceptions
 * from encoding lookup, digest lookup and file I/O are rethrown wrapped in RuntimeException, so
 * callers never handle checked exceptions here.
 */
package com.facebook.oxygen.common.util.digest;

import android.util.Base64;

import com.facebook.infer.annotation.Nullsafe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class HashUtil {
    // ASCII codes of '0'-'9' and 'a'-'f'.
    static final byte[] HEX_DIGITS = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};

    /**
     * The text is hashed as its UTF-8 bytes, so the result equals sha1(byte[]) on those bytes; a
     * null text throws NullPointerException.
     */
    public static String sha1(String text) {
        try {
            return sha1(text.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns 40 hex characters, two for each byte of the 20-byte SHA-1 digest.
     */
    public static String sha1(byte[] bytes) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(bytes, 0, bytes.length);
            return toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns 64 hex characters for the 32-byte SHA-256 digest.
     */
    public static String sha256(byte[] bytes) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes, 0, bytes.length);
            return toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The 20-byte digest comes out as 27 URL-safe characters, because toBase64 drops the '=' that
     * would make it 28.
     */
    public static String sha1Base64(byte[] bytes) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(bytes, 0, bytes.length);
            return toBase64(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String sha256File(File file) {
        return toHex(sha256FileBytes(file));
    }

    /**
     * The output uses the standard alphabet with padding and no line breaks, unlike toBase64.
     */
    public static String fileToBase64(File file) {
        // Only the file's 32-byte SHA-256 digest is encoded, not its content, giving 44 characters
        // that end in one '='.
        return Base64.encodeToString(sha256FileBytes(file), Base64.NO_WRAP);
    }

    private static byte[] sha256FileBytes(File file) {
        try {
            // The stream opened here is closed by streamSha256 in its finally block, whether
            // reading succeeds or fails.
            return streamSha256(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] streamSha256(InputStream inputStream) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        // Reading in 8 KiB chunks keeps memory use fixed whatever the file size.
        byte[] buffer = new byte[8192];
        try {
            while (true) {
                int read = inputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                // Only the first read bytes of the buffer were filled by this pass, so the digest
                // is updated with exactly that count.
                messageDigest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing in finally releases the file even when a read throws; an IOException from
            // close is rethrown unchecked as well.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    throw new RuntimeException(e2);
                }
            }
        }
        return messageDigest.digest();
    }

    public static String toHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder(bytes.length);
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            // Masking maps the signed byte to 0-255; for example, byte -85 becomes 171, whose high
            // nibble 10 and low nibble 11 pick 'a' and 'b', giving "ab".
            int unsignedByte = bytes[i] & 255;
            stringBuilder.append((char) HEX_DIGITS[unsignedByte >>> 4]);
            stringBuilder.append((char) HEX_DIGITS[unsignedByte & 15]);
        }
        return stringBuilder.toString();
    }

    public static String toBase64(byte[] bytes) {
        // '-' and '_' replace '+' and '/', and no '=' is appended.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
