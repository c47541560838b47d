/*
 * Checks full-apk external signatures end to end. setUp builds a registry holding only
 * FullApkVerifier and writes a one-entry apk. sign hashes that file with SHA-256, signs the digest
 * with the test release key and wraps the result in the payload layout PayloadParser reads. The
 * tests parse that payload, ask the registry whether it supports the algorithm and key id, and
 * verify the apk before and after changing one byte. The last test feeds short byte arrays to the
 * parser to pin its error messages for malformed headers.
 */
package com.facebook.oxygen.common.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.oxygen.common.signing.payload.ParseResult;
import com.facebook.oxygen.common.signing.payload.PayloadParser;
import com.facebook.oxygen.common.signing.registry.VerifierRegistry;
import com.facebook.oxygen.common.verification.VerificationResult;
import com.google.common.io.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The external signature check of a downloaded apk, with the registry the update module builds. */
public class FullApkVerifierTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private VerifierRegistry registry;
  private File apk;

  @Before
  public void setUp() throws Exception {
    // Only FullApkVerifier is registered, so a key id it does not accept finds no verifier at all.
    registry = new VerifierRegistry.Builder().add(new FullApkVerifier()).build();
    apk = folder.newFile("app.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("classes.dex"));
      zip.write("dex\n035".getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
  }

  @Test
  public void signedApkVerifiesAndTamperedApkFails() throws Exception {
    ParseResult parsed = PayloadParser.parse(PayloadParser.decodeBase64(sign(apk, 0)));
    // parsed.error serves as the assertion message, so a failed parse shows why it failed.
    assertTrue(parsed.error, parsed.valid);
    assertTrue(registry.isSupported(parsed.signature));
    VerificationResult good = registry.verify(apk, parsed.signature);
    assertTrue(good.message, good.verified);

    try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
      // A byte is overwritten with a value derived by XOR with 1, so the file's SHA-256 digest no
      // longer matches the one that was signed.
      file.seek(40);
      file.write(file.read() ^ 1);
    }
    VerificationResult tampered = registry.verify(apk, parsed.signature);
    assertFalse(tampered.verified);
    assertEquals("Full apk external signature check failed.", tampered.message);
  }

  @Test
  public void unknownKeyIsUnsupported() throws Exception {
    ParseResult parsed = PayloadParser.parse(PayloadParser.decodeBase64(sign(apk, 7)));
    // Key id 7 finds no verifier, so isSupported is false and verify answers with the lookup
    // message naming algId 0 and keyId 7 instead of checking the signature.
    assertFalse(registry.isSupported(parsed.signature));
    assertEquals(
        "Unable to find suitable verifier for algId 0 keyId 7",
        registry.verify(apk, parsed.signature).message);
  }

  @Test
  public void malformedPayloadsDoNotParse() {
    // Two bytes fall below the minimum size; three zero bytes pass that size check but declare
    // header length 0; the bytes 4, 0, 0 declare a four-byte header, longer than the three bytes
    // given.
    assertEquals(
        "Payload smaller than legitimately possible value.",
        PayloadParser.parse(new byte[] {1, 0}).error);
    assertEquals("Header length declared to be 0.", PayloadParser.parse(new byte[3]).error);
    assertEquals("Payload smaller than expected.", PayloadParser.parse(new byte[] {4, 0, 0}).error);
  }

  /** Payload: header length 1, algorithm 0 (full apk), the key id, then the ECDSA signature. */
  private static String sign(File file, int keyId) throws Exception {
    String key =
        Resources.toString(
            Resources.getResource(FullApkVerifierTest.class, "release_key.pk8.b64"),
            StandardCharsets.US_ASCII);
    PrivateKey privateKey =
        KeyFactory.getInstance("EC")
            .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.trim())));
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(privateKey);
    // The signature covers the SHA-256 digest of the whole file, which SHA256withECDSA hashes
    // again, so the signed message is the digest, not the raw bytes.
    signature.update(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    byte[] sig = signature.sign();

    // Three header bytes come before the signature, and the key id is cast to a single byte, so an
    // id above 255 would wrap.
    byte[] payload = new byte[3 + sig.length];
    payload[0] = 1;
    payload[1] = 0;
    payload[2] = (byte) keyId;
    System.arraycopy(sig, 0, payload, 3, sig.length);
    // Base64 text is returned because the tests pass it through PayloadParser.decodeBase64 before
    // parsing.
    return Base64.getEncoder().encodeToString(payload);
  }
}
