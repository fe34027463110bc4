/*
 * Immutable holder for an integer error code, returned as the result of a failed task.
 */
package com.ixvoza.sn.vpn.provisioning;

public class ErrorResult {

    private final int errorCode;

    public ErrorResult(int errorCode) {

        this.errorCode = errorCode;
    }

    public int getErrorCode() {

        return this.errorCode;
    }
}
