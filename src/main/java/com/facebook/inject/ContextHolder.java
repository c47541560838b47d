package com.facebook.inject;

import android.content.Context;

/**
 * An object that has both a Context and the injector of that Context.
 */
public interface ContextHolder extends InjectorHolder {
  Context getContext();
}
