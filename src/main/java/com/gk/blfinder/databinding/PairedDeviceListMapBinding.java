/*
 * Holds typed references to the views of the paired_device_list_map layout: a RelativeLayout root
 * with an ad container, a button for switching to the list view, a Google Maps MapView, and
 * empty-state and title texts. The two inflate methods inflate that layout and pass the result to
 * bind. bind can also be called directly on an inflated view; it resolves each child by ID and
 * stops at the first one that is missing. The result exposes these views as final fields.
 */
package com.gk.blfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gk.blfinder.R;
import com.google.android.gms.maps.MapView;

public final class PairedDeviceListMapBinding implements ViewBinding {
  /**
   * bind casts the given view to RelativeLayout, so the layout's root must be of that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout adViewContainer;

  @NonNull
  public final ImageView btnListView;

  @NonNull
  public final RelativeLayout llMain;

  /**
   * The Maps library expects a MapView's lifecycle methods to be forwarded by its host; this class
   * never calls them, so whoever holds the binding must.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final TextView tvNoRecordFound;

  @NonNull
  public final TextView tvTitle;

  private PairedDeviceListMapBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout adViewContainer, @NonNull ImageView btnListView,
      @NonNull RelativeLayout llMain, @NonNull MapView mapView, @NonNull TextView tvNoRecordFound,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.adViewContainer = adViewContainer;
    this.btnListView = btnListView;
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
  public static PairedDeviceListMapBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached inflate with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PairedDeviceListMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so any attaching is done by the following addView.
    View root = inflater.inflate(R.layout.paired_device_list_map, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PairedDeviceListMapBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one ends the block
    // and its ID is reported.
    int id;
    // Lookups run in field order; id is overwritten before each one, so after a break it names the
    // missing view.
    missingId: {
      id = R.id.adView_container;
      FrameLayout adViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (adViewContainer == null) {
        break missingId;
      }

      id = R.id.btnListView;
      ImageView btnListView = ViewBindings.findChildViewById(rootView, id);
      if (btnListView == null) {
        break missingId;
      }

      id = R.id.llMain;
      RelativeLayout llMain = ViewBindings.findChildViewById(rootView, id);
      if (llMain == null) {
        break missingId;
      }

      id = R.id.mapView;
      // The generic return type takes the variable's type, so a view with this ID that is not a
      // MapView fails with ClassCastException.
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

      // Reached only after all six children were found.
      return new PairedDeviceListMapBinding((RelativeLayout) rootView, adViewContainer, btnListView,
          llMain, mapView, tvNoRecordFound, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
