// Stand-in for the maker's analytics library (analytics2): a key events are sampled by.
package com.facebook.sampling.key;

/** Identifies the sampling rule an event falls under. */
public final class SampleKey {
}
