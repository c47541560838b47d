/*
 * Ties scoped objects to one Context. getValue takes a ScopedObject from the locator and attaches
 * this provider's context and the provider itself as injector. setValue detaches both when the
 * caller hands the object back, so calls should come in pairs with the same object. A private
 * check reports whether an Activity or Service context can be found from the stored context.
 */
package com.facebook.inject;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import com.facebook.common.util.android.context.ContextUtils;
import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class ActivityScopedProvider extends AbstractInjector {
  private final Context context;
  private final Lazy<Boolean>
      hasActivity =
          new Lazy<Boolean>(this::computeActivityOrService);

  public ActivityScopedProvider(final ServiceLocator injector, final Context context) {
	super(injector);
    this.context = context;
  }

  private Boolean computeActivityOrService() {
    return isActivityOrService();
  }

  @Override
  public Context getContext() {
    return context;
  }

  public ScopedObject createBinding() {
    ScopedObject b = getScopedObject();
    b.setContext(getContext());
    b.setInjector(this);
    return b;
  }

  @Override
  public Object getValue() {
    return createBinding();
  }

  @Override
  public void setValue(final Object value) {
    // The cast means any value other than a ScopedObject fails with ClassCastException.
    finishBinding((ScopedObject) value);
  }

  /** If the context this scope is mapped to represents an activity or a service. */
  private boolean isActivityOrService() {
    Context c = getContext();
    return ContextUtils.findContextOfType(c, Activity.class) != null ||
        ContextUtils.findContextOfType(c, Service.class) != null;
  }

  private void finishBinding(final ScopedObject binding) {
    binding.clearInjector();
    binding.clearContext();
  }

}
