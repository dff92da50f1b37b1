/*
 * Binds the video reward circle layout by inflating it and finding the amount text, circle
 * progress, red-bag animation and status text by id. The binding keeps these views and the root
 * ConstraintLayout in final fields. Both inflate methods end in bind, and bind is the only caller
 * of the constructor, so every instance holds non-null references to all of its views.
 */
package com.lorsalin.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.lorsalin.video.R;
import com.lorsalin.video.view.CircleProgress;

public final class LayoutVideoCircleBinding implements ViewBinding {
  /**
   * The root of the inflated layout, which is also passed in as rewardCircle, so both fields refer
   * to the same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView amount;

  @NonNull
  public final CircleProgress progress;

  @NonNull
  public final LottieAnimationView redBag;

  @NonNull
  public final ConstraintLayout rewardCircle;

  @NonNull
  public final TextView status;

  private LayoutVideoCircleBinding(@NonNull ConstraintLayout rootView, @NonNull TextView amount,
      @NonNull CircleProgress progress, @NonNull LottieAnimationView redBag,
      @NonNull ConstraintLayout rewardCircle, @NonNull TextView status) {
    this.rootView = rootView;
    this.amount = amount;
    this.progress = progress;
    this.redBag = redBag;
    this.rewardCircle = rewardCircle;
    this.status = status;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutVideoCircleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Parent is passed with attach set to false so the inflater can build the root's layout params
   * from it. The view is then added by hand only when attachToParent is true, which means that
   * case needs a non-null parent.
   */
  @NonNull
  public static LayoutVideoCircleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_video_circle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutVideoCircleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id before searching, so a break leaves id holding the id of the view
    // that was absent. Views are checked in order, and only the first missing one is reported in
    // the error below.
    missingId: {
      id = R.id.amount;
      TextView amount = ViewBindings.findChildViewById(rootView, id);
      if (amount == null) {
        break missingId;
      }

      id = R.id.progress;
      CircleProgress progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.redBag;
      LottieAnimationView redBag = ViewBindings.findChildViewById(rootView, id);
      if (redBag == null) {
        break missingId;
      }

      // The reward circle is the root view itself rather than a child, so the inflated root must
      // be a ConstraintLayout; any other root type fails this cast with a ClassCastException.
      ConstraintLayout rewardCircle = (ConstraintLayout) rootView;

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      return new LayoutVideoCircleBinding((ConstraintLayout) rootView, amount, progress, redBag,
          rewardCircle, status);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
