/*
 * Returning true marks every console message as handled, so WebView does not log it.
 */
package com.ixvoza.sn.vpn;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Suppresses console messages.
 */
public class SilentWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return true;
    }
}
