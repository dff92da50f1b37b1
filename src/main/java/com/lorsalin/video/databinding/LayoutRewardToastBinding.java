/*
 * Binds the reward toast layout, a ConstraintLayout with a background image and coin and red
 * icon-value pairs. Each inflate overload inflates without attaching, adds the root to parent only
 * on request, then binds. bind can also take a view inflated elsewhere. It checks five ids in
 * order and reports the first absent one by resource name in a NullPointerException.
 */
package com.lorsalin.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalin.video.R;

public final class LayoutRewardToastBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView background;

  @NonNull
  public final ImageView coinIcon;

  @NonNull
  public final TextView coinValue;

  @NonNull
  public final ImageView redIcon;

  @NonNull
  public final TextView redValue;

  private LayoutRewardToastBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView background, @NonNull ImageView coinIcon, @NonNull TextView coinValue,
      @NonNull ImageView redIcon, @NonNull TextView redValue) {
    this.rootView = rootView;
    this.background = background;
    this.coinIcon = coinIcon;
    this.coinValue = coinValue;
    this.redIcon = redIcon;
    this.redValue = redValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRewardToastBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container, so the caller sizes and
    // places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutRewardToastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and then calling addView keeps layout params computed for
    // parent while letting attachToParent decide the add. A true flag with a null parent throws on
    // addView.
    View root = inflater.inflate(R.layout.layout_reward_toast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutRewardToastBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.background;
      ImageView background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.coin_icon;
      ImageView coinIcon = ViewBindings.findChildViewById(rootView, id);
      if (coinIcon == null) {
        break missingId;
      }

      id = R.id.coin_value;
      TextView coinValue = ViewBindings.findChildViewById(rootView, id);
      if (coinValue == null) {
        break missingId;
      }

      id = R.id.red_icon;
      ImageView redIcon = ViewBindings.findChildViewById(rootView, id);
      if (redIcon == null) {
        break missingId;
      }

      id = R.id.red_value;
      TextView redValue = ViewBindings.findChildViewById(rootView, id);
      if (redValue == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if bind is handed a view that is not a
      // ConstraintLayout, even when all five children are found.
      return new LayoutRewardToastBinding((ConstraintLayout) rootView, background, coinIcon,
          coinValue, redIcon, redValue);
    }
    // Reached only through a break, so id is the first missing view's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
