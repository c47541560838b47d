/*
 * Contract for the scheduling back ends chosen in PeriodicWorkQueuesModule: run all work, run one
 * work type's jobs, and list timer state for a type's jobs.
 */
package com.facebook.preloads.platform.common.periodicwork;

import java.util.List;

public interface PeriodicWorkScheduler {
    /**
     * Immutable snapshot of one job's timer; toString prints name, scheduled flag and time.
     */
    public static class TimerInfo {
        public final String name;
        public final boolean scheduled;
        public final long time;

        public TimerInfo(String name, boolean scheduled, long time) {
            this.name = name;
            this.scheduled = scheduled;
            this.time = time;
        }

        @Override
        public String toString() {
            return "name=" + this.name + ", scheduled=" + this.scheduled + ", time=" + this.time;
        }
    }

    List<TimerInfo> getJobInfos(PeriodicWorkType periodicWorkType);

    void runAll();

    void runJobsOfType(PeriodicWorkType periodicWorkType);
}
