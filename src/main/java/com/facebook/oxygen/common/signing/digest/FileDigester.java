package com.facebook.oxygen.common.signing.digest;

import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A class that calculates the digest for a provided file. */
public class FileDigester {

  /**
   * Only the algorithm name is stored, so an unknown name fails in digest, not in create.
   */
  private final String algorithm;

  private FileDigester(String algorithm) {
    this.algorithm = algorithm;
  }

  /** Calculate a digest using the provided file. */
  public byte[] digest(File file) throws IOException, NoSuchAlgorithmException {
    byte[] digest;

    // A fresh MessageDigest per call keeps concurrent digests on one instance independent.
    MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
    DigestInputStream input = null;
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      input = new DigestInputStream(fis, messageDigest);

      byte[] buffer = new byte[1024 * 8];
      // The read results are discarded; reading to end of file just feeds every byte through the
      // digest.
      while (input.read(buffer) != -1) {}

      digest = messageDigest.digest();
    } finally {
      // Both streams are closed without raising close errors; read errors still propagate.
      Closeables.closeQuietly(fis);
      Closeables.closeQuietly(input);
    }

    return digest;
  }

  /** Factory method used to create a digester that operates using the provided algorithm. */
  public static FileDigester create(String algorithm) {
    return new FileDigester(algorithm);
  }
}
