/*
 * Exposes the shared job queue receiver under this package, unchanged.
 */
package com.facebook.oxygen.appmanager.common.jobqueue;

public class JobQueueReceiver extends com.facebook.oxygen.common.jobqueue.JobQueueReceiver {}
