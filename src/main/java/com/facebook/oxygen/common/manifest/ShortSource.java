package com.facebook.oxygen.common.manifest;

/**
 * Exposes one short value, which ManifestRecordHeader supplies from secondShort.
 */
interface ShortSource {
  short getSecondShort();
}
