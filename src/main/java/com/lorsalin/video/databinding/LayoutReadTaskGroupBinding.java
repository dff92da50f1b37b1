/*
 * Binds the read-task group layout, whose root is a ConstraintLayout holding five ReadTaskView
 * rows, a Group, progress text over a background view, a title text, a title image and a further
 * text view. Both inflate overloads end in bind, and bind can also take a view inflated elsewhere.
 * bind looks up eleven views in a fixed order and throws on the first one absent, naming its
 * resource. When all eleven are found, it casts the root to ConstraintLayout and stores the
 * references in final fields, which never change afterwards.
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
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalin.video.R;
import com.lorsalin.video.view.ReadTaskView;

public final class LayoutReadTaskGroupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ReadTaskView read1;

  @NonNull
  public final ReadTaskView read2;

  @NonNull
  public final ReadTaskView read3;

  @NonNull
  public final ReadTaskView read4;

  @NonNull
  public final ReadTaskView read5;

  /**
   * A ConstraintLayout Group does not contain views. It applies its visibility to the views it
   * references elsewhere in the same layout.
   */
  @NonNull
  public final Group readGroup;

  @NonNull
  public final TextView readProgress;

  @NonNull
  public final View readProgressBg;

  @NonNull
  public final TextView readTaskTitle;

  /**
   * In this layout the id R.id.title is an ImageView, while the title-view binding types the same
   * id as a TextView. Each binding takes the type from its own layout.
   */
  @NonNull
  public final ImageView title;

  @NonNull
  public final TextView toReadPage;

  private LayoutReadTaskGroupBinding(@NonNull ConstraintLayout rootView,
      @NonNull ReadTaskView read1, @NonNull ReadTaskView read2, @NonNull ReadTaskView read3,
      @NonNull ReadTaskView read4, @NonNull ReadTaskView read5, @NonNull Group readGroup,
      @NonNull TextView readProgress, @NonNull View readProgressBg, @NonNull TextView readTaskTitle,
      @NonNull ImageView title, @NonNull TextView toReadPage) {
    this.rootView = rootView;
    this.read1 = read1;
    this.read2 = read2;
    this.read3 = read3;
    this.read4 = read4;
    this.read5 = read5;
    this.readGroup = readGroup;
    this.readProgress = readProgress;
    this.readProgressBg = readProgressBg;
    this.readTaskTitle = readTaskTitle;
    this.title = title;
    this.toReadPage = toReadPage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutReadTaskGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container, and the
    // caller must add it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutReadTaskGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params suited to parent while
    // leaving the add to the next step. If attachToParent is true, parent must be non-null, or
    // addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.layout_read_task_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutReadTaskGroupBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.read1;
      ReadTaskView read1 = ViewBindings.findChildViewById(rootView, id);
      if (read1 == null) {
        break missingId;
      }

      id = R.id.read2;
      ReadTaskView read2 = ViewBindings.findChildViewById(rootView, id);
      if (read2 == null) {
        break missingId;
      }

      id = R.id.read3;
      ReadTaskView read3 = ViewBindings.findChildViewById(rootView, id);
      if (read3 == null) {
        break missingId;
      }

      id = R.id.read4;
      ReadTaskView read4 = ViewBindings.findChildViewById(rootView, id);
      if (read4 == null) {
        break missingId;
      }

      id = R.id.read5;
      ReadTaskView read5 = ViewBindings.findChildViewById(rootView, id);
      if (read5 == null) {
        break missingId;
      }

      id = R.id.read_group;
      Group readGroup = ViewBindings.findChildViewById(rootView, id);
      if (readGroup == null) {
        break missingId;
      }

      id = R.id.read_progress;
      TextView readProgress = ViewBindings.findChildViewById(rootView, id);
      if (readProgress == null) {
        break missingId;
      }

      id = R.id.read_progress_bg;
      View readProgressBg = ViewBindings.findChildViewById(rootView, id);
      if (readProgressBg == null) {
        break missingId;
      }

      id = R.id.read_task_title;
      TextView readTaskTitle = ViewBindings.findChildViewById(rootView, id);
      if (readTaskTitle == null) {
        break missingId;
      }

      id = R.id.title;
      ImageView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.to_read_page;
      TextView toReadPage = ViewBindings.findChildViewById(rootView, id);
      if (toReadPage == null) {
        break missingId;
      }

      // The cast assumes the root is a ConstraintLayout. Passing a view of another type throws
      // ClassCastException, even after all lookups succeed.
      return new LayoutReadTaskGroupBinding((ConstraintLayout) rootView, read1, read2, read3, read4,
          read5, readGroup, readProgress, readProgressBg, readTaskTitle, title, toReadPage);
    }
    // id holds the value set just before the failed lookup. For example, if read3 is absent, the
    // message names read3, and the lookups from read4 onward never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
