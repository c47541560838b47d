/*
 * Set holding the five named hashes SECOND_SET_HASH_1 to SECOND_SET_HASH_5, added when it is
 * constructed, with no group merged in.
 */
package com.facebook.secure.trustedapp.signatures;

import java.util.Arrays;
import java.util.HashSet;

class AllFamilyTrustedSignatures$2 extends HashSet<AppSignatureHash> {
   AllFamilyTrustedSignatures$2() {
      addAll(Arrays.asList(new AppSignatureHash[]{TrustedSignatureHashes.SECOND_SET_HASH_1, TrustedSignatureHashes.SECOND_SET_HASH_2, TrustedSignatureHashes.SECOND_SET_HASH_3, TrustedSignatureHashes.SECOND_SET_HASH_4, TrustedSignatureHashes.SECOND_SET_HASH_5}));
   }
}
