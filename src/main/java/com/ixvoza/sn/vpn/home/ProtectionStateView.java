/*
 * Shows a phone icon for the protection level and, for no, low or middle protection, a colored bar
 * inviting the user to act. Each setter swaps the icon, shows or hides the bar and records a
 * state. One click listener on both the bar and the icon calls onEnableClicked for no protection,
 * onIncreaseClicked for low or middle, and nothing for undefined. Disabling blocks those clicks
 * and stops later setters from showing the bar.
 */
package com.ixvoza.sn.vpn.home;

import android.support.v4.content.ContextCompat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.sn.vpn.R;

public class ProtectionStateView extends RelativeLayout {

  private Context context;
  private View increaseProtectionLayout;
  private TextView increaseProtectionText;
  private ImageView securityLevelImage;
  private ProtectionState state = ProtectionState.UNDEFINED;
  /**
   * Once true it is never cleared here, because no method of this class re-enables the view.
   */
  private boolean disabled;
  private ProtectionActionListener listener;
  /**
   * Reads disabled and state at click time. A listener must be set with setListener before a click
   * in the no, low or middle state, since it is called without a null check.
   */
  private View.OnClickListener clickListener =
      view -> {
        if (disabled) {
          return;
        }

        if (ProtectionState.LOW_OR_MIDDLE == state) {
          listener.onIncreaseClicked();
        }

        if (ProtectionState.NO == state) {
          listener.onEnableClicked();
        }
      };

  public ProtectionStateView(Context context) {
    super(context);
    init(context);
  }

  public ProtectionStateView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public ProtectionStateView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ProtectionStateView(Context context, AttributeSet attrs, int defStyleAttr,
      int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context);
  }

  /**
   * Shows and tints the bar only while enabled. When disabled the call changes nothing, though the
   * caller still updates the text, icon and state.
   */
  private void applyBackground(int color) {
    if (!disabled) {
      this.increaseProtectionLayout.setVisibility(View.VISIBLE);
      this.increaseProtectionLayout.setBackgroundColor(ContextCompat.getColor(this.context, color));
    }
  }

  private void init(Context context) {
    this.context = context;
    LayoutInflater.from(context).inflate(R.layout.protection_state, this, true);
    this.increaseProtectionLayout = findViewById(R.id.increaseProtectionLayout);
    this.increaseProtectionText = findViewById(R.id.increaseProtectionText);
    this.securityLevelImage = findViewById(R.id.securityLevelImageView);
    this.increaseProtectionLayout.setOnClickListener(clickListener);
    this.securityLevelImage.setOnClickListener(clickListener);
  }

  private void hideIncreaseLayout() {
    this.increaseProtectionLayout.setVisibility(View.GONE);
  }

  public void setUndefinedState() {
    this.securityLevelImage.setImageResource(R.drawable.phone_icon0);
    hideIncreaseLayout();
    state = ProtectionState.UNDEFINED;
  }

  /**
   * Children cannot change their protection, so the increase layout is hidden for good.
   */
  public void setChildState() {
    hideIncreaseLayout();
    disable();
  }

  public void setListener(ProtectionActionListener listener) {
    this.listener = listener;
  }

  public void disable() {
    this.disabled = true;
  }

  /**
   * No protection and low protection share the red icon and red bar. Only the text and the
   * recorded state differ, and the state decides which listener method a click calls.
   */
  public void setNoProtectionState() {
    this.securityLevelImage.setImageResource(R.drawable.phone_icon3);
    applyBackground(R.color.securenet_red);
    this.increaseProtectionText.setText(this.context.getText(R.string.home_enable_protection));
    state = ProtectionState.NO;
  }

  /**
   * Records the same state as setUndefinedState but with a different icon, so a click does nothing
   * in either.
   */
  public void setDefaultState() {
    this.securityLevelImage.setImageResource(R.drawable.phone_icon1);
    hideIncreaseLayout();
    state = ProtectionState.UNDEFINED;
  }

  public void setLowProtectionState() {
    this.securityLevelImage.setImageResource(R.drawable.phone_icon3);
    applyBackground(R.color.securenet_red);
    this.increaseProtectionText.setText(this.context.getText(R.string.home_increase_protection));
    state = ProtectionState.LOW_OR_MIDDLE;
  }

  public void setMiddleProtectionState() {
    this.securityLevelImage.setImageResource(R.drawable.phone_icon2);
    applyBackground(R.color.securenet_orange);
    this.increaseProtectionText.setText(this.context.getText(R.string.home_increase_protection));
    state = ProtectionState.LOW_OR_MIDDLE;
  }

  interface ProtectionActionListener {

    void onEnableClicked();

    void onIncreaseClicked();
  }

  private enum ProtectionState {
    LOW_OR_MIDDLE, NO, UNDEFINED
  }
}
