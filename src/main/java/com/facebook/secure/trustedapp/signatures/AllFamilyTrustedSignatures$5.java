/*
 * Set holding only the hashes of FIFTH_SET_HASH_GROUP, copied in at construction.
 */
package com.facebook.secure.trustedapp.signatures;

import java.util.HashSet;

class AllFamilyTrustedSignatures$5 extends HashSet<AppSignatureHash> {
   AllFamilyTrustedSignatures$5() {
      addAll(TrustedSignatureHashes.FIFTH_SET_HASH_GROUP);
   }
}
