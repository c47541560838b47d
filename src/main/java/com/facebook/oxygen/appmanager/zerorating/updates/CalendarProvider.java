package com.facebook.oxygen.appmanager.zerorating.updates;

import com.facebook.inject.InjectionContext;

import java.util.Calendar;

/** Provides the current time as a {@link Calendar}. */
public class CalendarProvider {
    public static final CalendarProvider create(InjectionContext injector, Object unused) {
        return new CalendarProvider();
    }

    /**
     * Returns a new Calendar on each call, so callers may mutate it without affecting others.
     */
    public Calendar getCalendar() {
        return Calendar.getInstance();
    }
}
