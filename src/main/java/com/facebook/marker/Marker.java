package com.facebook.marker;

import com.facebook.infer.annotation.Nullsafe;

/**
 * Empty tagging interface.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public interface Marker {
}
