/*
 * Set of signature hashes filled at construction with eleven individually named hashes and then
 * every hash in FIRST_SET_HASH_GROUP.
 */
package com.facebook.secure.trustedapp.signatures;

import java.util.Arrays;
import java.util.HashSet;

class AllFamilyTrustedSignatures$1 extends HashSet<AppSignatureHash> {
   AllFamilyTrustedSignatures$1() {
      addAll(Arrays.asList(new AppSignatureHash[]{TrustedSignatureHashes.FIRST_SET_HASH_1, TrustedSignatureHashes.FIRST_SET_HASH_2, TrustedSignatureHashes.FIRST_SET_HASH_3, TrustedSignatureHashes.FIRST_SET_HASH_4, TrustedSignatureHashes.FIRST_SET_HASH_5, TrustedSignatureHashes.FIRST_SET_HASH_6, TrustedSignatureHashes.FIRST_SET_HASH_7, TrustedSignatureHashes.FIRST_SET_HASH_8, TrustedSignatureHashes.FIRST_SET_HASH_9, TrustedSignatureHashes.FIRST_SET_HASH_10, TrustedSignatureHashes.FIRST_SET_HASH_11}));
      // As a HashSet, a hash found both in the list above and in this group is kept only once, and
      // membership tests rely on AppSignatureHash equals and hashCode.
      addAll(TrustedSignatureHashes.FIRST_SET_HASH_GROUP);
   }
}
