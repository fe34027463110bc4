/*
 * Checked exception whose message records the status: 404 gives "Request returned 404".
 */
package com.ixvoza.sn.vpn.exceptions;

public class UnsuccessfulHttpException extends Exception {

  public UnsuccessfulHttpException(int responseCode) {
    super("Request returned " + responseCode);
  }
}
