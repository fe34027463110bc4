package com.ixvoza.sn.vpn.provisioning2;

import com.ixvoza.sn.vpn.provisioning.FacadeUser;

/**
 * A callback to handle a result of a {@see FacadeUserTask} execution.
 */
@FunctionalInterface
public interface ResponseHandler {

    /**
     * Implement to handle the result of {@see FacadeUserTask} execution
     *
     * @param result the {@see FacadeUser} returned by the request
     * @return null if no errors, an ErrorResult instance to indicate an error
     */
    Object handle(FacadeUser result);
}
