/*
 * Map from a signature hash to a set of further hashes, filled with 26 entries when it is
 * constructed. Every value is the result of TrustedSignatureHashes.setOf given an empty array, so
 * no key lists any extra hash. The keys are eighteen MAPPED_HASH constants and eight
 * THIRD_SET_HASH constants that AllFamilyTrustedSignatures$3 also holds. Lookups rely on
 * AppSignatureHash equals and hashCode, and get on a hash that is not a key returns null rather
 * than a set.
 */
package com.facebook.secure.trustedapp.signatures;

import java.util.HashMap;
import java.util.Set;

class AllFamilyTrustedSignatures$8 extends HashMap<AppSignatureHash, Set<AppSignatureHash>> {
   AllFamilyTrustedSignatures$8() {
      // Each key gets the result of its own setOf call; if two key constants were equal, the later
      // put would replace the earlier value and the map would hold fewer than 26 entries.
      put(TrustedSignatureHashes.MAPPED_HASH_1, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_2, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_3, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_4, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_5, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_6, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_7, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      // These THIRD_SET_HASH keys come out of numeric order (2 to 6, 9, 10, then 7 further down),
      // which has no effect because HashMap keeps no insertion order.
      put(TrustedSignatureHashes.THIRD_SET_HASH_2, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.THIRD_SET_HASH_3, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.THIRD_SET_HASH_4, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.THIRD_SET_HASH_5, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.THIRD_SET_HASH_6, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.THIRD_SET_HASH_9, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.THIRD_SET_HASH_10, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_8, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_9, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_10, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.THIRD_SET_HASH_7, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_11, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_12, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_13, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_14, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_15, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_16, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_17, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
      put(TrustedSignatureHashes.MAPPED_HASH_18, TrustedSignatureHashes.setOf(new AppSignatureHash[]{}));
   }
}
