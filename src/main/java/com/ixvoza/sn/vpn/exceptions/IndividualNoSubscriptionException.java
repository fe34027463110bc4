/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package com.ixvoza.sn.vpn.exceptions;

public class IndividualNoSubscriptionException extends RuntimeException {

  public IndividualNoSubscriptionException(String message) {
    super(message);
  }
}
