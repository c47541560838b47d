/*
 * Supplies random number generators to the injector. Each provider call constructs a new Random or
 * SecureRandom, and no instance is cached here.
 */
package com.facebook.preloads.platform.common.random;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;
import com.facebook.bindings.BindingIds;

import java.security.SecureRandom;
import java.util.Random;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class RandomModule extends InjectionModule {

    public static final class RandomBindings {
        public static final int SECURE_RANDOM = BindingIds.BindingKeys.SECURE_RANDOM;
        public static final int RANDOM = BindingIds.BindingKeys.RANDOM;
    }

    /**
     * SecureRandom is for values that must be hard to predict, such as tokens; java.util.Random is
     * predictable and unsuitable for that.
     */
    public static final SecureRandom provideSecureRandom(InjectionContext injectionContext2, Object obj) {
        return createSecureRandom();
    }

    public static final Random provideRandom(InjectionContext injectionContext2, Object obj) {
        return createRandom();
    }

    static Random createRandom() {
        return new Random();
    }

    static SecureRandom createSecureRandom() {
        return new SecureRandom();
    }
}
