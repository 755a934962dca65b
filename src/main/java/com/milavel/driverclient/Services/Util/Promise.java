/*
 * Callback pair for an operation that reports success through done or failure through fail.
 */
package com.milavel.driverclient.Services.Util;

public interface Promise {
    void done();
    void fail();
}
