/*
 * Empty abstract class that declares no members, fields or behaviour.
 */
package com.ixvoza.lib.seclibng;

public abstract class SecLibBase {
}
