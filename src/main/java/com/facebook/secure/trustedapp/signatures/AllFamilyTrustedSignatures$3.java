/*
 * Set of the ten named hashes THIRD_SET_HASH_1 to THIRD_SET_HASH_10 plus all of
 * THIRD_SET_HASH_GROUP, with any overlap kept once.
 */
package com.facebook.secure.trustedapp.signatures;

import java.util.Arrays;
import java.util.HashSet;

class AllFamilyTrustedSignatures$3 extends HashSet<AppSignatureHash> {
   AllFamilyTrustedSignatures$3() {
      // THIRD_SET_HASH_2 to 7, 9 and 10 also serve as keys in AllFamilyTrustedSignatures$8.
      addAll(Arrays.asList(new AppSignatureHash[]{TrustedSignatureHashes.THIRD_SET_HASH_1, TrustedSignatureHashes.THIRD_SET_HASH_2, TrustedSignatureHashes.THIRD_SET_HASH_3, TrustedSignatureHashes.THIRD_SET_HASH_4, TrustedSignatureHashes.THIRD_SET_HASH_5, TrustedSignatureHashes.THIRD_SET_HASH_6, TrustedSignatureHashes.THIRD_SET_HASH_7, TrustedSignatureHashes.THIRD_SET_HASH_8, TrustedSignatureHashes.THIRD_SET_HASH_9, TrustedSignatureHashes.THIRD_SET_HASH_10}));
      addAll(TrustedSignatureHashes.THIRD_SET_HASH_GROUP);
   }
}
