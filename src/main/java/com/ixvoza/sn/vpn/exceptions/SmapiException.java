/*
 * Checked exception, so callers must catch or declare it; message only.
 */
package com.ixvoza.sn.vpn.exceptions;

public class SmapiException extends Exception {

  public SmapiException(String message) {
    super(message);
  }
}
