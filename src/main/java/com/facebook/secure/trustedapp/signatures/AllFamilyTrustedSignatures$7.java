/*
 * Set combining the two FOURTH_SET_HASH_GROUP parts, which AllFamilyTrustedSignatures$4 also adds,
 * with all seven SEVENTH_SET_HASH_GROUP parts.
 */
package com.facebook.secure.trustedapp.signatures;

import java.util.HashSet;

class AllFamilyTrustedSignatures$7 extends HashSet<AppSignatureHash> {
   AllFamilyTrustedSignatures$7() {
      // A hash that sits in more than one group is stored once, so the size can be smaller than
      // the sum of the group sizes.
      addAll(TrustedSignatureHashes.FOURTH_SET_HASH_GROUP_1);
      addAll(TrustedSignatureHashes.FOURTH_SET_HASH_GROUP_2);
      addAll(TrustedSignatureHashes.SEVENTH_SET_HASH_GROUP_1);
      addAll(TrustedSignatureHashes.SEVENTH_SET_HASH_GROUP_2);
      addAll(TrustedSignatureHashes.SEVENTH_SET_HASH_GROUP_3);
      addAll(TrustedSignatureHashes.SEVENTH_SET_HASH_GROUP_4);
      addAll(TrustedSignatureHashes.SEVENTH_SET_HASH_GROUP_5);
      addAll(TrustedSignatureHashes.SEVENTH_SET_HASH_GROUP_6);
      addAll(TrustedSignatureHashes.SEVENTH_SET_HASH_GROUP_7);
   }
}
