/*
 * Exposes the shared job queue service under this package, unchanged.
 */
package com.facebook.oxygen.appmanager.common.jobqueue;

public class JobQueueService extends com.facebook.oxygen.common.jobqueue.JobQueueService {}
