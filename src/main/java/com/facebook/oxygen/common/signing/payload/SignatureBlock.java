package com.facebook.oxygen.common.signing.payload;

import java.util.Arrays;

/** A class representing a parsed signature payload. */
public class SignatureBlock {

  /** The ID of the signature algorithm. */
  public final int algorithmId;

  /** Any additional data required by the signature algorithm. */
  public final byte[] params;

  /** The ID of the key that should be used to verify this signature. */
  public final int keyId;

  /** The remaining payload bytes, checked against the file digest by the verifier. */
  public final byte[] keyBytes;

  /**
   * Both arrays are copied, so later changes to the caller's arrays do not affect this block.
   */
  public SignatureBlock(int algorithmId, byte[] params, int keyId, byte[] keyBytes) {
    this.algorithmId = algorithmId;
    this.params = Arrays.copyOf(params, params.length);
    this.keyId = keyId;
    this.keyBytes = Arrays.copyOf(keyBytes, keyBytes.length);
  }
}
