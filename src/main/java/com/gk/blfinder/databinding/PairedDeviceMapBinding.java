/*
 * Holds typed references to the views of the paired_device_map layout: a RelativeLayout root, an
 * ad container, relocate and unpair buttons, a Google Maps MapView, and empty-state and title
 * texts. inflate loads the layout, optionally attaches it to a parent, and hands the root to bind.
 * bind finds each child by ID in a fixed order and throws on the first one missing. Otherwise it
 * passes them all to the private constructor, so every instance has all seven children present.
 */
package com.gk.blfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gk.blfinder.R;
import com.google.android.gms.maps.MapView;

public final class PairedDeviceMapBinding implements ViewBinding {
  /**
   * The root itself is not looked up by ID; bind simply casts the view it is given.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout adViewContainer;

  /**
   * Only exposed here; no click handling is attached in this class.
   */
  @NonNull
  public final Button btnRelocateDevice;

  /**
   * Found by its own ID, independent of the relocate button; both must be present for bind to
   * succeed.
   */
  @NonNull
  public final Button btnUnPairDevice;

  @NonNull
  public final RelativeLayout llMain;

  /**
   * The Maps library requires its lifecycle calls to be forwarded by the host, which this class
   * does not do.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final TextView tvNoRecordFound;

  @NonNull
  public final TextView tvTitle;

  private PairedDeviceMapBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout adViewContainer, @NonNull Button btnRelocateDevice,
      @NonNull Button btnUnPairDevice, @NonNull RelativeLayout llMain, @NonNull MapView mapView,
      @NonNull TextView tvNoRecordFound, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.adViewContainer = adViewContainer;
    this.btnRelocateDevice = btnRelocateDevice;
    this.btnUnPairDevice = btnUnPairDevice;
    this.llMain = llMain;
    this.mapView = mapView;
    this.tvNoRecordFound = tvNoRecordFound;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PairedDeviceMapBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the returned root is unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PairedDeviceMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, is used only for layout parameters during inflation, not for attaching.
    View root = inflater.inflate(R.layout.paired_device_map, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PairedDeviceMapBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one ends the block
    // and its ID is reported.
    int id;
    // Leaving this block by break skips the return and falls through to the error path below it.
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

      id = R.id.llMain;
      RelativeLayout llMain = ViewBindings.findChildViewById(rootView, id);
      if (llMain == null) {
        break missingId;
      }

      id = R.id.mapView;
      // Resolved through the root's descendants; the cast to MapView is implicit in the generic
      // call.
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.tvNoRecordFound;
      TextView tvNoRecordFound = ViewBindings.findChildViewById(rootView, id);
      if (tvNoRecordFound == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root cast runs only after every child lookup has passed, so a missing child is
      // reported before a wrong root type is.
      return new PairedDeviceMapBinding((RelativeLayout) rootView, adViewContainer,
          btnRelocateDevice, btnUnPairDevice, llMain, mapView, tvNoRecordFound, tvTitle);
    }
    // getResourceName yields a package:id/name string, for example the btnUnPairDevice entry when
    // that button is the one absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
