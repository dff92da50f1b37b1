/*
 * Holds only the root of the receive-cash list item layout. The layout exposes no child views by
 * id, so bind just checks the view for null and casts it to ConstraintLayout. Both inflate
 * overloads end in bind, and the no-parent overload returns a detached root.
 */
package com.lorsalin.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.lorsalin.video.R;

public final class LayoutReceiveCashListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private LayoutReceiveCashListItemBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutReceiveCashListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutReceiveCashListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_receive_cash_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutReceiveCashListItemBinding bind(@NonNull View rootView) {
    // With no child lookups that could fail, this check is the only validation. A null argument
    // fails here with the message rootView instead of at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutReceiveCashListItemBinding((ConstraintLayout) rootView);
  }
}
