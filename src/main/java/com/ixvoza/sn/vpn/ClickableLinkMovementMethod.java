package com.ixvoza.sn.vpn;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixvoza.sn.vpn.smapi.EventParams;
import com.ixvoza.sn.vpn.smapi.SmapiClient;

import java.util.WeakHashMap;

/**
 * Extends {@link android.text.method.LinkMovementMethod} to track click actions via smapi.
 */
public class ClickableLinkMovementMethod extends LinkMovementMethod {

    /**
     * Holds one tracking event per registered view; calling setClickAction again for the same view
     * replaces the earlier event. Views are held weakly, so closed screens can be released.
     */
    private WeakHashMap<TextView, EventParams> clickActions = new WeakHashMap<>();

    private static ClickableLinkMovementMethod instance;

    /**
     * Only views registered through setClickAction send an event; links in other views still work
     * but are not tracked.
     */
    private void trackClick(TextView textView) {
        if (clickActions.containsKey(textView)) {
            EventParams eventParams = clickActions.get(textView);
            SmapiClient.requireInstance().trackEvent(eventParams.getCategory(), eventParams.getAction());
        }
    }

    /**
     * @return the singleton instance of ClickableLinkMovementMethod
     */
    public static MovementMethod getInstance() {
        // Created on first use and shared by every TextView that uses it, so all registrations
        // live in this one map.
        if (instance == null) {
            instance = new ClickableLinkMovementMethod();
        }
        return instance;
    }

    /**
     * Set a click action per {@link TextView}.
     *
     * @param textView the {@link TextView} on which clicks should be tracked
     * @param category for smapi
     * @param action for smapi
     */
    public void setClickAction(TextView textView, String category, String action) {
        clickActions.put(textView, new EventParams(category, action));
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            // Maps the touch point into layout coordinates. For example, x = 120 with 16 px left
            // padding and 40 px horizontal scroll gives 144.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length range returns every clickable span covering that character; only the
            // first one is used.
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            if (links.length != 0) {
                // The event is tracked before the link's own click handler runs. A down event only
                // highlights the span.
                if (action == MotionEvent.ACTION_UP) {
                    trackClick(widget);
                    links[0].onClick(widget);
                } else {
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]),
                            buffer.getSpanEnd(links[0]));
                }

                // Consumes the touch so the base class does not handle it a second time.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        // Moves, cancels and touches outside a link fall through to the base class.
        return super.onTouchEvent(widget, buffer, event);
    }
}
