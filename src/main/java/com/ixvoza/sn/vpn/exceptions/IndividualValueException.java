/*
 * Unchecked exception carrying only a caller-supplied message, with no cause attached.
 */
package com.ixvoza.sn.vpn.exceptions;

public class IndividualValueException extends RuntimeException {

  public IndividualValueException(String message) {
    super(message);
  }
}
