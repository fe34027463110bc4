/*
 * A TextView that parses all text passed through setText(CharSequence, BufferType) as HTML,
 * turning it into styled spans whose links respond to taps.
 */
package com.ixvoza.sn.vpn.about;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class ClickableHtmlTextView extends TextView {

  public ClickableHtmlTextView(Context context) {
    super(context);
  }

  public ClickableHtmlTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ClickableHtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ClickableHtmlTextView(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Each call also makes the view clickable and installs LinkMovementMethod, so link taps work
   * whichever setText overload supplied the text.
   */
  private Spanned toClickableHtml(CharSequence text) {
    setClickable(true);
    setMovementMethod(LinkMovementMethod.getInstance());

    return Html.fromHtml(text.toString());
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    // The HTML source is the plain string form of the incoming text, so any spans it already
    // carried are dropped.
    super.setText(toClickableHtml(text), type);
  }
}
