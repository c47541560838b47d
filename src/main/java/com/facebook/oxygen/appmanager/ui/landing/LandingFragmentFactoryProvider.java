package com.facebook.oxygen.appmanager.ui.landing;

import androidx.fragment.app.FragmentManager;

import com.facebook.inject.AbstractAssistedProvider;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;

/**
 * A provider of {@code LandingFragmentFactory} instances bound to a fragment manager.
 */
public class LandingFragmentFactoryProvider extends AbstractAssistedProvider<LandingFragmentFactory> {

    public LandingFragmentFactoryProvider(InjectionContext appContext) {
        super(appContext);
    }

    /**
     * Creates a fragment factory instance for a given fragment manager.
     *
     * @param fragmentManager the fragment manager that this factory will interact with.
     */
    public LandingFragmentFactory createFragmentFactory(FragmentManager fragmentManager) {
        // Entering the scope lets the factory constructor resolve its providers within it. The
        // finally block exits the scope even if construction throws.
        try {
            InjectorRegistry.enterScope(this);
            return new LandingFragmentFactory(this, fragmentManager);
        } finally {
            InjectorRegistry.exitScope();
        }
    }
}
