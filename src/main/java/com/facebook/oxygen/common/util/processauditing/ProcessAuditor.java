/*
 * Declares how processes record named counters, keyed either by a class or by a feature name, and
 * typed as wakeup or process-creation events.
 */
package com.facebook.oxygen.common.util.processauditing;

import com.facebook.infer.annotation.Nullsafe;

@Nullsafe(Nullsafe.Mode.LOCAL)
public interface ProcessAuditor {

    public static enum CounterTypes {
        WAKEUP("wakeup"),
        PROCESS_CREATED("processcreated");
        
        private String value;

        private CounterTypes(String value) {
            this.value = value;
        }

        /**
         * Returns the lowercase label given to each constant.
         */
        public String getValue() {
            return this.value;
        }
    }

    void recordCounter(Class<?> clazz, String counterName, CounterTypes type);

    void recordCounter(String featureName, String counterName, CounterTypes type);
}
