/*
 * Wraps the views of the read-task layout, which is inflated straight into a caller's container.
 * inflate adds the layout's children to the given parent, and bind then finds them under that
 * parent, which becomes the binding's root. Both views are required, and bind throws on the first
 * one it cannot find.
 */
package com.lorsalin.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalin.video.R;

import java.util.Objects;

public final class LayoutReadTaskBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView redIconStatus;

  @NonNull
  public final TextView redStatus;

  /**
   * Private, so instances only come from bind, after every view has been checked as non-null.
   */
  private LayoutReadTaskBinding(@NonNull View rootView, @NonNull ImageView redIconStatus,
      @NonNull TextView redStatus) {
    this.rootView = rootView;
    this.redIconStatus = redIconStatus;
    this.redStatus = redStatus;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutReadTaskBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.red_icon_status;
      ImageView redIconStatus = ViewBindings.findChildViewById(rootView, id);
      if (redIconStatus == null) {
        break missingId;
      }

      id = R.id.red_status;
      TextView redStatus = ViewBindings.findChildViewById(rootView, id);
      if (redStatus == null) {
        break missingId;
      }

      return new LayoutReadTaskBinding(rootView, redIconStatus, redStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static LayoutReadTaskBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    Objects.requireNonNull(parent, "parent");
    // The two-argument inflate attaches the inflated views to parent, so the lookups must start
    // from parent and not from the view that inflate returns.
    inflater.inflate(R.layout.layout_read_task, parent);
    return bind(parent);
  }
}
