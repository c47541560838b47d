package com.facebook.oxygen.common.jobschedulerid;

import com.google.common.base.Optional;

/** Ids and short names of the jobs scheduled with the JobScheduler. */
public enum JobSchedulerId {
  /**
   * Ids must be unique: every lookup below returns the first constant, in declaration order, whose
   * id matches. A duplicate id could never be found.
   */
  SCHEDULER_UPDATE_JOB_ID(1602, "sched_update"),
  SCHEDULER_UPDATE_INTELLIGENT_JOB_ID(1603, "sched_intelligent_update"),
  SCHEDULER_QUEUE_JOB_ID(1604, "sched_queue"),
  SCHEDULER_ALARM_MANAGER_JOB_ID(1605, "sched_am"),
  SCHEDULER_JOBSCHEDULER_BACKUP_JOB_ID(1606, "sched_js_backup"),
  SCHEDULER_OOBE_UPDATE_JOB_ID(2014, "sched_oobe_update"),
  PERIODIC_WORK_BATTERY_BOUND_IDLE_CABLE_JOB_ID(3000, "battery_idle_cable"),
  PERIODIC_WORK_BATTERY_BOUND_CABLE_JOB_ID(3001, "battery_cable"),
  PERIODIC_WORK_BATTERY_BOUND_CRASH_GUARD_JOB_ID(3100, "battery_crash_guard"),
  PERIODIC_WORK_CONNECTIVITY_BOUND_IDLE_CABLE_WIFI_JOB_ID(
      4000, "connectivity_idle_cable_wifi"),
  PERIODIC_WORK_CONNECTIVITY_BOUND_WIFI_JOB_ID(4001, "connectivity_wifi"),
  PERIODIC_WORK_CONNECTIVITY_BOUND_MOBILE_JOB_ID(4002, "connectivity_metered"),
  PERIODIC_WORK_CONNECTIVITY_BOUND_CRASH_GUARD_JOB_ID(4100, "connectivity_crash_guard"),
  ELIGIBILITY_TOKEN_FETCH_JOB_ID(4200, "eligibility_token_fetch_job_id"),
  ZERO_RATING_SHOW_PENDING_NOTIFICATION(5000, "show_pending_zr_notif"),
  JOB_QUEUE_DEFAULT(5100, "job_queue_default"),
  PHOENIX_SERVICE_JOB_ID(5300, "phoenix"),
  UPDATE_MANAGER(5500, "update_manager"),
  CONNECTIVITY_CHECK_JOB_ID(5600, "connectivity_check"),
  OFFLINE_INSTALL_JOB_ID(5700, "offline_install"),
  INSTALL_RETRY_JOB_ID(5800, "install_retry"),
  DOWNLOAD_MANAGER_IDLE_JOB_ID(5900, "download_manager_idle"),
  DOWNLOAD_MANAGER_NETWORK_JOB_ID(5901, "download_manager_network");

  /** The maximum job ID any of the above can be assigned. */
  public static final int MAX_VALUE = 50000;

  /** Id uniquely identifying the job within the package. */
  private final int mJobId;

  /** Short form of the job name. */
  private final String mShortJobName;

  JobSchedulerId(int jobId, String shortJobName) {
    mJobId = jobId;
    mShortJobName = shortJobName;
  }

  /** @return the job id, unique within the package. */
  public int jobId() {
    return mJobId;
  }

  /**
   * @see #mShortJobName
   * @return The basic string representation of the job name.
   */
  public String shortName() {
    return mShortJobName;
  }

  /**
   * Matches the given int (e.g. from the JobParameter object) to a JobSchedulerId.
   *
   * @param jobIdValue The value to match with {@link JobSchedulerId#mJobId}.
   * @return Optional with JobSchedulerId if found, or an absent if not found.
   */
  public static Optional<JobSchedulerId> fromInt(int jobIdValue) {
    // Linear scan of values(). An id that is not listed, including a negative one or one above
    // MAX_VALUE, gives absent rather than an exception.
    for (JobSchedulerId jobSchedulerId : JobSchedulerId.values()) {
      if (jobSchedulerId.jobId() == jobIdValue) {
        return Optional.of(jobSchedulerId);
      }
    }
    return Optional.absent();
  }

  /**
   * @param jobIdValue the job id to look up
   * @param defaultValue returned if jobIdValue is not found in the JobSchedulerId enum.
   * @return the jobName if the given jobIdValue exists, otherwise return the provided
   *     defaultValue.
   */
  public static String name(int jobIdValue, String defaultValue) {
    for (JobSchedulerId jobSchedulerId : JobSchedulerId.values()) {
      if (jobSchedulerId.jobId() == jobIdValue) {
        // Returns the enum constant name, not the short name. For example, 5600 gives
        // "CONNECTIVITY_CHECK_JOB_ID".
        return jobSchedulerId.name();
      }
    }
    // defaultValue is returned unchanged, so a null default yields null.
    return defaultValue;
  }

  /**
   * @param jobIdValue the job id to look up
   * @param defaultValue returned if the params jobIdValue is not found in the enum
   * @return returns the jobName in its short form.
   */
  public static String shortName(int jobIdValue, String defaultValue) {
    for (JobSchedulerId jobSchedulerId : JobSchedulerId.values()) {
      if (jobSchedulerId.jobId() == jobIdValue) {
        // For example, 5600 gives "connectivity_check"; an unknown id gives defaultValue.
        return jobSchedulerId.shortName();
      }
    }
    return defaultValue;
  }
}
