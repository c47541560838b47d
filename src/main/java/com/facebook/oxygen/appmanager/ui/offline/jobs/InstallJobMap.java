/*
 * Indexes install jobs by package name in a hash map. Putting a job whose package name is already
 * present replaces the earlier job.
 */
package com.facebook.oxygen.appmanager.ui.offline.jobs;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a map of package names to install jobs.
 */
public class InstallJobMap {

	Map<String, InstallJob> jobs = new HashMap<>();

	public InstallJob get(String packageName) {
		return this.jobs.get(packageName);
	}

	public void put(InstallJob installJob) {
		this.jobs.put(installJob.getPackageName(), installJob);
	}

	/**
	 * The list is built by key lookups, so its order follows the hash map's iteration order, not
	 * the order in which jobs were put.
	 */
	public ImmutableList<InstallJob> getAll() {
		List<InstallJob> jobList = new ArrayList<>();

		for (String packageName : jobs.keySet()) {
			jobList.add(get(packageName));
		}

		return ImmutableList.copyOf(jobList);
	}

}
