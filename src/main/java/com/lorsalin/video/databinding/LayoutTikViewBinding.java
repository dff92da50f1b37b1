/*
 * Binds the Tik view layout, whose views are inflated straight into the caller's container and
 * looked up under it, so the container is the root. It exposes a bottom Space, a thumbnail image,
 * a HorizontalProgress loader, a play button, a SeekBar and a shadow view. bind checks the six ids
 * in order and throws NullPointerException with the first absent id's resource name, so a built
 * binding has no null fields.
 */
package com.lorsalin.video.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalin.video.R;
import com.lorsalin.video.player.custom.ui.HorizontalProgress;

import java.util.Objects;

public final class LayoutTikViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * A Space draws nothing; it only takes up room in the layout.
   */
  @NonNull
  public final Space bottomSpace;

  @NonNull
  public final ImageView ivThumb;

  @NonNull
  public final HorizontalProgress loading;

  @NonNull
  public final ImageView playBtn;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final View shadow;

  private LayoutTikViewBinding(@NonNull View rootView, @NonNull Space bottomSpace,
      @NonNull ImageView ivThumb, @NonNull HorizontalProgress loading, @NonNull ImageView playBtn,
      @NonNull SeekBar seekBar, @NonNull View shadow) {
    this.rootView = rootView;
    this.bottomSpace = bottomSpace;
    this.ivThumb = ivThumb;
    this.loading = loading;
    this.playBtn = playBtn;
    this.seekBar = seekBar;
    this.shadow = shadow;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTikViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Fails early with the message parent. Without this check, a null parent would reach bind and
    // fail on the lookup instead.
    Objects.requireNonNull(parent, "parent");
    // Attaching to parent is required here, since bind(parent) searches parent and not the view
    // that inflate returns.
    inflater.inflate(R.layout.layout_tik_view, parent);
    return bind(parent);
  }

  @NonNull
  public static LayoutTikViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.bottom_space;
      Space bottomSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomSpace == null) {
        break missingId;
      }

      id = R.id.iv_thumb;
      ImageView ivThumb = ViewBindings.findChildViewById(rootView, id);
      if (ivThumb == null) {
        break missingId;
      }

      id = R.id.loading;
      HorizontalProgress loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.play_btn;
      ImageView playBtn = ViewBindings.findChildViewById(rootView, id);
      if (playBtn == null) {
        break missingId;
      }

      id = R.id.seek_bar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.shadow;
      View shadow = ViewBindings.findChildViewById(rootView, id);
      if (shadow == null) {
        break missingId;
      }

      // ivThumb and playBtn share the ImageView type, so their order here must match the
      // constructor, or they would swap silently.
      return new LayoutTikViewBinding(rootView, bottomSpace, ivThumb, loading, playBtn, seekBar,
          shadow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
