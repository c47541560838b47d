/*
 * Callable that takes the stats collected by the device-info logger, adds the device id, encodes
 * them as one JSON string and sends that string to the protocol client's resolveAppKey. The value
 * of that call becomes the task's result.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

import com.facebook.crudolib.params.JsonEncoder;
import com.facebook.crudolib.params.StatsBuilder;

import java.io.IOException;
import java.io.StringWriter;
import java.util.concurrent.Callable;

class DeviceInfoFetchTask implements Callable<Object> {
    final DeviceInfoActivity activity;
    final String deviceId;

    DeviceInfoFetchTask(DeviceInfoActivity activity, String deviceId) {
        this.activity = activity;
        this.deviceId = deviceId;
    }

    @Override // java.util.concurrent.Callable
    public Object call() throws IOException {
        StatsBuilder builder = this.activity.deviceInfoLogger.get().collectStats();
        builder.put("deviceId", this.deviceId);
        // The JSON encoder has to be set before writeTo, which serializes the stats with it.
        builder.setEncoder(JsonEncoder.getInstance());
        StringWriter writer = new StringWriter();
        // An IOException from writing propagates out of call() and fails the task.
        builder.writeTo(writer);
        return this.activity.protocolClient.get().resolveAppKey(writer.toString());
    }
}
