/*
 * Set that unions the seven SIXTH_SET_HASH_GROUP parts at construction; the order of the addAll
 * calls does not change the resulting contents.
 */
package com.facebook.secure.trustedapp.signatures;

import java.util.HashSet;

class AllFamilyTrustedSignatures$6 extends HashSet<AppSignatureHash> {
   AllFamilyTrustedSignatures$6() {
      // addAll needs a non-null collection, so a null group would make this constructor throw
      // NullPointerException.
      addAll(TrustedSignatureHashes.SIXTH_SET_HASH_GROUP_1);
      addAll(TrustedSignatureHashes.SIXTH_SET_HASH_GROUP_2);
      addAll(TrustedSignatureHashes.SIXTH_SET_HASH_GROUP_3);
      addAll(TrustedSignatureHashes.SIXTH_SET_HASH_GROUP_4);
      addAll(TrustedSignatureHashes.SIXTH_SET_HASH_GROUP_5);
      addAll(TrustedSignatureHashes.SIXTH_SET_HASH_GROUP_6);
      addAll(TrustedSignatureHashes.SIXTH_SET_HASH_GROUP_7);
   }
}
