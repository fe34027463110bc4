package com.ixvoza.sn.vpn.host;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Android hands out one LinkMovementMethod; Robolectric's own shadow makes a new one per call,
 * which sends ClickableHtmlTextView's setText/setMovementMethod round into endless recursion.
 * This shadow restores the platform's single instance.
 */
@Implements(LinkMovementMethod.class)
public class ShadowSingleLinkMovementMethod {

    private static MovementMethod instance;

    @Implementation
    protected static MovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkMovementMethod();
        }
        return instance;
    }
}
