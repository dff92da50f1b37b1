/*
 * Holds the views of the draw-feed fragment layout, which come from the imported library R class
 * rather than the app's own resources. These are a close button, comment and report frames, an
 * error view, a vertical pager, a progress bar and a refresh layout, all under a FrameLayout root.
 * inflate builds the view tree and passes it to bind, which finds each child by id and creates the
 * instance only when all seven are present. Callers then reach the views directly through the
 * public final fields, with no further lookups.
 */
package com.lorsalin.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bytedance.sdk.dp.R;
import com.bytedance.sdk.dp.core.view.DPErrorView;
import com.bytedance.sdk.dp.core.view.VerticalViewPager;
import com.bytedance.sdk.dp.core.view.refresh.DPRefreshLayout2;

public final class TtdpFragDrawBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot as a FrameLayout, the same type the root is cast to in
   * bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ttdpDrawClose;

  @NonNull
  public final FrameLayout ttdpDrawCommentFrame;

  @NonNull
  public final DPErrorView ttdpDrawErrorView;

  @NonNull
  public final VerticalViewPager ttdpDrawPager;

  @NonNull
  public final ProgressBar ttdpDrawProgress;

  @NonNull
  public final DPRefreshLayout2 ttdpDrawRefresh;

  @NonNull
  public final FrameLayout ttdpDrawReportFrame;

  private TtdpFragDrawBinding(@NonNull FrameLayout rootView, @NonNull ImageView ttdpDrawClose,
      @NonNull FrameLayout ttdpDrawCommentFrame, @NonNull DPErrorView ttdpDrawErrorView,
      @NonNull VerticalViewPager ttdpDrawPager, @NonNull ProgressBar ttdpDrawProgress,
      @NonNull DPRefreshLayout2 ttdpDrawRefresh, @NonNull FrameLayout ttdpDrawReportFrame) {
    this.rootView = rootView;
    this.ttdpDrawClose = ttdpDrawClose;
    this.ttdpDrawCommentFrame = ttdpDrawCommentFrame;
    this.ttdpDrawErrorView = ttdpDrawErrorView;
    this.ttdpDrawPager = ttdpDrawPager;
    this.ttdpDrawProgress = ttdpDrawProgress;
    this.ttdpDrawRefresh = ttdpDrawRefresh;
    this.ttdpDrawReportFrame = ttdpDrawReportFrame;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TtdpFragDrawBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout id comes from the library's R, so the layout must exist in that resource set.
   * Parent is used here only for layout params and attaching is done separately, so attachToParent
   * true with a null parent fails at addView.
   */
  @NonNull
  public static TtdpFragDrawBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.ttdp_frag_draw, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TtdpFragDrawBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in field order and stop at the first absent view. Because id is reassigned
    // before each search, after the break it names exactly the view that was missing.
    missingId: {
      id = R.id.ttdp_draw_close;
      ImageView ttdpDrawClose = ViewBindings.findChildViewById(rootView, id);
      if (ttdpDrawClose == null) {
        break missingId;
      }

      id = R.id.ttdp_draw_comment_frame;
      FrameLayout ttdpDrawCommentFrame = ViewBindings.findChildViewById(rootView, id);
      if (ttdpDrawCommentFrame == null) {
        break missingId;
      }

      id = R.id.ttdp_draw_error_view;
      DPErrorView ttdpDrawErrorView = ViewBindings.findChildViewById(rootView, id);
      if (ttdpDrawErrorView == null) {
        break missingId;
      }

      id = R.id.ttdp_draw_pager;
      VerticalViewPager ttdpDrawPager = ViewBindings.findChildViewById(rootView, id);
      if (ttdpDrawPager == null) {
        break missingId;
      }

      id = R.id.ttdp_draw_progress;
      ProgressBar ttdpDrawProgress = ViewBindings.findChildViewById(rootView, id);
      if (ttdpDrawProgress == null) {
        break missingId;
      }

      id = R.id.ttdp_draw_refresh;
      DPRefreshLayout2 ttdpDrawRefresh = ViewBindings.findChildViewById(rootView, id);
      if (ttdpDrawRefresh == null) {
        break missingId;
      }

      id = R.id.ttdp_draw_report_frame;
      FrameLayout ttdpDrawReportFrame = ViewBindings.findChildViewById(rootView, id);
      if (ttdpDrawReportFrame == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a layout whose top view is not a FrameLayout
      // throws a ClassCastException here instead of the missing-view error.
      return new TtdpFragDrawBinding((FrameLayout) rootView, ttdpDrawClose, ttdpDrawCommentFrame,
          ttdpDrawErrorView, ttdpDrawPager, ttdpDrawProgress, ttdpDrawRefresh,
          ttdpDrawReportFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
