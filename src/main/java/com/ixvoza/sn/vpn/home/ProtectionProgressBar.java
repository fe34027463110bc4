/*
 * Shows the protection level as a progress bar with a matching drawable and a label. Each public
 * show method sets a fill amount, a drawable and a text resource. Connecting and high fill to 100,
 * mid to 50 and low to 5, measured against the bar's max from the layout.
 */
package com.ixvoza.sn.vpn.home;

import android.support.v4.content.ContextCompat;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.sn.vpn.R;

public class ProtectionProgressBar extends RelativeLayout {

  private Context context;
  private ProgressBar progressBar;
  private TextView securityLevelText;

  public ProtectionProgressBar(Context context) {
    super(context);
    // init inflates the layout with this context and the show methods load drawables from it, so
    // each constructor stores it first.
    this.context = context;
    init();
  }

  public ProtectionProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    init();
  }

  public ProtectionProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    init();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ProtectionProgressBar(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    this.context = context;
    init();
  }

  private void applyProgress(int progress, Drawable customDrawable) {
    this.progressBar.setProgressDrawable(customDrawable);
    this.progressBar.setProgress(progress);
  }

  private void init() {
    LayoutInflater.from(this.context).inflate(R.layout.protection_progress_bar, this, true);
    this.progressBar = findViewById(R.id.progressBar);
    this.securityLevelText = findViewById(R.id.securityLevel);
  }

  /**
   * Connecting uses a full bar like high and is told apart only by its drawable and label.
   */
  public void showConnecting() {
    applyProgress(100, ContextCompat.getDrawable(this.context, R.drawable.progressbar_connecting));
    this.securityLevelText.setText(R.string.home_security_level_connecting);
  }

  public void showHigh() {
    applyProgress(100, ContextCompat.getDrawable(this.context, R.drawable.progressbar_high));
    this.securityLevelText.setText(R.string.home_security_level_high);
  }

  public void showLow() {
    applyProgress(5, ContextCompat.getDrawable(this.context, R.drawable.progressbar_low));
    this.securityLevelText.setText(R.string.home_security_level_low);
  }

  public void showMid() {
    applyProgress(50, ContextCompat.getDrawable(this.context, R.drawable.progressbar_mid));
    this.securityLevelText.setText(R.string.home_security_level_mid);
  }
}
