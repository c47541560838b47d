package com.facebook.oxygen.common.signing.payload;

import android.util.Base64;

import com.google.common.primitives.UnsignedBytes;

import java.util.Arrays;

/**
 * Responsible for parsing a payload in base-64 format and representing it as a {@link
 * SignatureBlock}.
 */
public final class PayloadParser {

  /**
   * Return the result of attempting to parse the provided byte-sequence. This result <b>does
   * not</b> indicate whether the signature is valid. It's only syntactic parsing.
   *
   * @param payloadBytes The byte content of the signature payload.
   * @return A {@code ParseResult} that signals the success or failure of parsing the payload.
   */
  public static ParseResult parse(byte[] payloadBytes) {
    // byte 0: header length
    // byte 1: algorithm id
    // bytes 2..headerLength: algorithm params
    // byte headerLength + 1: key id
    // remaining bytes: signature data

    if (payloadBytes.length < 3) {
      // Three bytes are the minimum: header length, algorithm id and key id with no params.
      return ParseResult.failure("Payload smaller than legitimately possible value.");
    }

    int headerLength = UnsignedBytes.toInt(payloadBytes[0]);
    // Zero or less would put the key id at or before byte 1, overlapping the algorithm id.
    if (headerLength < 1) {
      return ParseResult.formattedFailure("Header length declared to be %d.", headerLength);
    }

    // Ensures the key id at index headerLength + 1 exists; signature data may still be empty.
    if (payloadBytes.length < headerLength + 2) {
      return ParseResult.failure("Payload smaller than expected.");
    }

    int algId = UnsignedBytes.toInt(payloadBytes[1]);
    // Example: headerLength 3 in a 10-byte payload gives params at bytes 2..3, key id at byte 4
    // and five data bytes at 5..9.
    byte[] algParams = Arrays.copyOfRange(payloadBytes, 2, headerLength + 1);
    int keyId = UnsignedBytes.toInt(payloadBytes[headerLength + 1]);
    byte[] keyData = Arrays.copyOfRange(payloadBytes, headerLength + 2, payloadBytes.length);

    return ParseResult.success(new SignatureBlock(algId, algParams, keyId, keyData));
  }

  /** Decode an input base-64 encoded string into a simple byte array. */
  public static byte[] decodeBase64(String payload) {
    return Base64.decode(payload, Base64.DEFAULT);
  }

  /**
   * Returns the first base-64 encoded signature in the provided collection whose parsed algorithm
   * id matches the provided one. If there's no match, a null value is returned.
   *
   * @param signatures The list of encoded signatures to search through.
   * @param algorithm The embedded algorithm id to match
   * @return The matching encoded signature, or null.
   */
  public static String findMatching(Iterable<String> signatures, int algorithm) {
    for (String sig : signatures) {
      // Android Base64.decode throws IllegalArgumentException on malformed input, which leaves
      // this loop; entries that fail parsing are skipped.
      byte[] sigBytes = decodeBase64(sig);
      ParseResult result = parse(sigBytes);
      // The first match in iteration order wins; later matches are ignored.
      if (result.valid && result.signature.algorithmId == algorithm) {
        return sig;
      }
    }
    return null;
  }
}
