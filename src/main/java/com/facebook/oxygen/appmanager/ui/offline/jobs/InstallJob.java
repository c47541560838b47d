/*
 * Holds the fields of one persisted install job. Every field except the retry count is fixed when
 * the job is built, and decrementRetryCount is the only way to change the retry count.
 */
package com.facebook.oxygen.appmanager.ui.offline.jobs;

/**
 * Represents a single offline install job.
 */
public class InstallJob {
	private final String packageName;
	private final String stubPackageName;
	private final String uuid;
	private final boolean allowMobile;
	private int retryCount;

	public InstallJob(String packageName, String stubPackageName, String uuid, boolean allowMobile, int retryCount) {
		this.packageName = packageName;
		this.stubPackageName = stubPackageName;
		this.uuid = uuid;
		this.allowMobile = allowMobile;
		this.retryCount = retryCount;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getStubPackageName() {
		return stubPackageName;
	}

	public String getUuid() {
		return uuid;
	}

	public boolean isAllowMobile() {
		return allowMobile;
	}

	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * Lowers the retry count by one but stops at zero, so 1 becomes 0 and 0 stays 0. It changes
	 * this object and returns it, so calls can be chained.
	 */
	public InstallJob decrementRetryCount() {
		if (retryCount > 0) {
			retryCount -= 1;
		}

		return this;
	}

	@Override
	public String toString() {
		return "{package_name: " + packageName + ", retry_count: " + retryCount + '}';
	}
}
