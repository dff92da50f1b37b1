/*
 * Binds the reward item layout, which is inflated directly into a caller-supplied container that
 * then serves as the root. It exposes two parallel sets, gold and red, each made of an amount
 * text, a Group and a tips image. It also exposes status and status-button images, a tag image and
 * a time text. bind checks ten ids in order and throws NullPointerException naming the first
 * absent one, so every field of a built binding is non-null.
 */
package com.lorsalin.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalin.video.R;

import java.util.Objects;

public final class LayoutRewardItemBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView goldAmount;

  /**
   * A Group only drives the visibility of the views it references. Hiding it hides whichever views
   * the layout lists under it, even though they are not its children.
   */
  @NonNull
  public final Group goldGroup;

  @NonNull
  public final ImageView goldTips;

  @NonNull
  public final TextView redAmount;

  @NonNull
  public final Group redGroup;

  @NonNull
  public final ImageView redTips;

  @NonNull
  public final ImageView status;

  @NonNull
  public final ImageView statusBtn;

  @NonNull
  public final ImageView tag;

  @NonNull
  public final TextView time;

  private LayoutRewardItemBinding(@NonNull View rootView, @NonNull TextView goldAmount,
      @NonNull Group goldGroup, @NonNull ImageView goldTips, @NonNull TextView redAmount,
      @NonNull Group redGroup, @NonNull ImageView redTips, @NonNull ImageView status,
      @NonNull ImageView statusBtn, @NonNull ImageView tag, @NonNull TextView time) {
    this.rootView = rootView;
    this.goldAmount = goldAmount;
    this.goldGroup = goldGroup;
    this.goldTips = goldTips;
    this.redAmount = redAmount;
    this.redGroup = redGroup;
    this.redTips = redTips;
    this.status = status;
    this.statusBtn = statusBtn;
    this.tag = tag;
    this.time = time;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutRewardItemBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Fails early with the message parent. Otherwise inflate would not attach anything, and bind
    // would then be handed a null view.
    Objects.requireNonNull(parent, "parent");
    // The return value is ignored because the lookups run on parent itself. The layout's views
    // must therefore end up inside parent for bind to find them.
    inflater.inflate(R.layout.layout_reward_item, parent);
    return bind(parent);
  }

  @NonNull
  public static LayoutRewardItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.gold_amount;
      TextView goldAmount = ViewBindings.findChildViewById(rootView, id);
      if (goldAmount == null) {
        break missingId;
      }

      id = R.id.gold_group;
      Group goldGroup = ViewBindings.findChildViewById(rootView, id);
      if (goldGroup == null) {
        break missingId;
      }

      id = R.id.gold_tips;
      ImageView goldTips = ViewBindings.findChildViewById(rootView, id);
      if (goldTips == null) {
        break missingId;
      }

      id = R.id.red_amount;
      TextView redAmount = ViewBindings.findChildViewById(rootView, id);
      if (redAmount == null) {
        break missingId;
      }

      id = R.id.red_group;
      Group redGroup = ViewBindings.findChildViewById(rootView, id);
      if (redGroup == null) {
        break missingId;
      }

      id = R.id.red_tips;
      ImageView redTips = ViewBindings.findChildViewById(rootView, id);
      if (redTips == null) {
        break missingId;
      }

      id = R.id.status;
      ImageView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.status_btn;
      ImageView statusBtn = ViewBindings.findChildViewById(rootView, id);
      if (statusBtn == null) {
        break missingId;
      }

      id = R.id.tag;
      ImageView tag = ViewBindings.findChildViewById(rootView, id);
      if (tag == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter list. Five of the parameters are
      // ImageView, so swapping two of them would still compile.
      return new LayoutRewardItemBinding(rootView, goldAmount, goldGroup, goldTips, redAmount,
          redGroup, redTips, status, statusBtn, tag, time);
    }
    // After a failed lookup, id still holds that view's id. For example, with gold_tips absent,
    // the message names it and the red views are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
