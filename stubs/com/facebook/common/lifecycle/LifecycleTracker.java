// Stand-in for the maker's common lifecycle library: component lifecycle tracking.
package com.facebook.common.lifecycle;

/** Tracks the lifecycle of the component that owns it. */
public class LifecycleTracker {
}
