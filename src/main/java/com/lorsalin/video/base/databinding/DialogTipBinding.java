/*
 * Holds typed references to the views of the dialog_tip layout: a FrameLayout root with a close
 * icon, a title, two content texts and three button texts. bind looks up every required child by
 * id and either returns a complete binding or throws; inflate builds the layout and binds it in
 * one step.
 */
package com.lorsalin.video.base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalin.video.base.R;

/**
 * Binding for dialog_tip, the layout of TipDialog2.
 */
public final class DialogTipBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvContent2;

  @NonNull
  public final TextView tvDialogBtnLeft;

  @NonNull
  public final TextView tvDialogBtnOne;

  @NonNull
  public final TextView tvDialogBtnRight;

  @NonNull
  public final TextView tvTitle;

  private DialogTipBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivClose,
      @NonNull TextView tvContent, @NonNull TextView tvContent2,
      @NonNull TextView tvDialogBtnLeft, @NonNull TextView tvDialogBtnOne,
      @NonNull TextView tvDialogBtnRight, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivClose = ivClose;
    this.tvContent = tvContent;
    this.tvContent2 = tvContent2;
    this.tvDialogBtnLeft = tvDialogBtnLeft;
    this.tvDialogBtnOne = tvDialogBtnOne;
    this.tvDialogBtnRight = tvDialogBtnRight;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTipBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated with no parent and not attached, so the caller decides where the root goes.
    return bind(inflater.inflate(R.layout.dialog_tip, null, false));
  }

  @NonNull
  public static DialogTipBinding bind(@NonNull View rootView) {
    // id always holds the id being checked, so after a break it names the first missing view.
    int id;
    // Lookups run in a fixed order; the first null one breaks out of this labelled block and skips
    // the constructor.
    missingId: {
      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_content2;
      TextView tvContent2 = ViewBindings.findChildViewById(rootView, id);
      if (tvContent2 == null) {
        break missingId;
      }

      id = R.id.tv_dialog_btn_left;
      TextView tvDialogBtnLeft = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogBtnLeft == null) {
        break missingId;
      }

      id = R.id.tv_dialog_btn_one;
      TextView tvDialogBtnOne = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogBtnOne == null) {
        break missingId;
      }

      id = R.id.tv_dialog_btn_right;
      TextView tvDialogBtnRight = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogBtnRight == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so a layout with another root type throws
      // ClassCastException here instead of the missing-view error.
      return new DialogTipBinding((FrameLayout) rootView, ivClose, tvContent, tvContent2,
          tvDialogBtnLeft, tvDialogBtnOne, tvDialogBtnRight, tvTitle);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
