/*
 * Keeps a progress dialog in step with WebView page loads. The dialog shows when a page starts and
 * is dismissed when it finishes, unless a URL override happened in between. Each finished page
 * also gets a bottom margin equal to the navigation bar height.
 */
package com.ixvoza.sn.vpn;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the dialog while a page loads and dismisses it when loading has finished.
 */
public class DialogWebViewClient extends WebViewClient {

    private Dialog dialog;

    /**
     * This flag is set by shouldOverrideUrlLoading and reset on every page start and finish, so it
     * suppresses only one dismissal.
     */
    private boolean redirected = false;

    public DialogWebViewClient(Dialog dialog) {
        this.dialog = dialog;
    }

    private float getNavigationBarHeight(Resources resources) {
        int resourceId = resources.getIdentifier("navigation_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            // Pixels are converted to density-independent units; for example, 126 px at 480 dpi is
            // divided by 480/160 = 3, giving 42.
            return resources.getDimensionPixelSize(resourceId) /
                    (resources.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        }
        return 0;
    }

    private boolean hasNavigationBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // Returns false when the framework's config_showNavigationBar resource is absent.
        return id > 0 && resources.getBoolean(id);
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!redirected && dialog.isShowing()) {
            dialog.dismiss();
        }

        redirected = false;

        if (hasNavigationBar(view.getResources())) {
            // The trailing void 0 makes the javascript: URL evaluate to undefined, so the page is
            // not replaced by the result of the expression.
            view.loadUrl("javascript:document.body.style.marginBottom=" +
                    "'" + getNavigationBarHeight(view.getResources()) + "px'; void 0");
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        redirected = false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // keeps the dialog open when the finished page is followed by a redirect
        redirected = true;
        return super.shouldOverrideUrlLoading(view, url);
    }

}
