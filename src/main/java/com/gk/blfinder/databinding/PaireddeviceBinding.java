/*
 * Holds typed references to the views of the paireddevice layout: a RelativeLayout root, an ad
 * container, relocate and unpair buttons, a LinearLayout for the paired device and its text, and a
 * title. The paths into the class run through inflate, which inflates the layout and may attach
 * it, and end in bind. bind looks up six children by ID and either builds the instance or throws
 * naming the first missing one. Unlike the map layouts, this one has no MapView, so no lifecycle
 * forwarding is involved.
 */
package com.gk.blfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gk.blfinder.R;

public final class PaireddeviceBinding implements ViewBinding {
  /**
   * The layout root; bind requires it to be a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout adViewContainer;

  @NonNull
  public final Button btnRelocateDevice;

  @NonNull
  public final Button btnUnPairDevice;

  /**
   * A container inside the root, found by ID like the other children.
   */
  @NonNull
  public final LinearLayout llPairedDevice;

  /**
   * Only exposed here; this class never writes its text.
   */
  @NonNull
  public final TextView tvPairedDevice;

  @NonNull
  public final TextView tvTitle;

  private PaireddeviceBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout adViewContainer, @NonNull Button btnRelocateDevice,
      @NonNull Button btnUnPairDevice, @NonNull LinearLayout llPairedDevice,
      @NonNull TextView tvPairedDevice, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.adViewContainer = adViewContainer;
    this.btnRelocateDevice = btnRelocateDevice;
    this.btnUnPairDevice = btnUnPairDevice;
    this.llPairedDevice = llPairedDevice;
    this.tvPairedDevice = tvPairedDevice;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PaireddeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaireddeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, shapes layout parameters only; the false flag keeps the root
    // detached at this point.
    View root = inflater.inflate(R.layout.paireddevice, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PaireddeviceBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one ends the block
    // and its ID is reported.
    int id;
    // id tracks the lookup in progress, so a break leaves it pointing at the missing view.
    missingId: {
      id = R.id.adView_container;
      FrameLayout adViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (adViewContainer == null) {
        break missingId;
      }

      id = R.id.btnRelocateDevice;
      Button btnRelocateDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnRelocateDevice == null) {
        break missingId;
      }

      id = R.id.btnUnPairDevice;
      Button btnUnPairDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnUnPairDevice == null) {
        break missingId;
      }

      id = R.id.llPairedDevice;
      // findChildViewById matches only among the root's descendants.
      LinearLayout llPairedDevice = ViewBindings.findChildViewById(rootView, id);
      if (llPairedDevice == null) {
        break missingId;
      }

      id = R.id.tvPairedDevice;
      TextView tvPairedDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvPairedDevice == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all six lookups return non-null views.
      return new PaireddeviceBinding((RelativeLayout) rootView, adViewContainer, btnRelocateDevice,
          btnUnPairDevice, llPairedDevice, tvPairedDevice, tvTitle);
    }
    // For example, a layout without llPairedDevice ends with a message naming that entry in
    // package:id/llPairedDevice form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
