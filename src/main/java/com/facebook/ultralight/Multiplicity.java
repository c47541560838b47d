package com.facebook.ultralight;

/**
 * How many instances a {@link Provides} method gives: UNIQUE, a new one for each request.
 */
public enum Multiplicity {
  UNIQUE
}
