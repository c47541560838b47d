/*
 * Set that merges FIFTH_SET_HASH_GROUP with both FOURTH_SET_HASH_GROUP parts, so it holds every
 * hash AllFamilyTrustedSignatures$5 adds.
 */
package com.facebook.secure.trustedapp.signatures;

import java.util.HashSet;

class AllFamilyTrustedSignatures$4 extends HashSet<AppSignatureHash> {
   AllFamilyTrustedSignatures$4() {
      addAll(TrustedSignatureHashes.FIFTH_SET_HASH_GROUP);
      addAll(TrustedSignatureHashes.FOURTH_SET_HASH_GROUP_1);
      addAll(TrustedSignatureHashes.FOURTH_SET_HASH_GROUP_2);
   }
}
