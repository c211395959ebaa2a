/*
 * Holds typed references to the views of the paired_device_list layout: a LinearLayout root with
 * an ad container, a map-view button, a ListView of paired devices, and disclaimer, empty-state
 * and title texts. Callers either inflate the layout through one of the two inflate methods or
 * hand an already inflated view to bind. Both paths end in bind, which looks up each child by ID
 * and builds the instance through the private constructor. All fields are final, so the references
 * stay fixed for the life of the object.
 */
package com.gk.blfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gk.blfinder.R;

public final class PairedDeviceListBinding implements ViewBinding {
  /**
   * The layout's top view; bind casts the supplied view to LinearLayout, so a root of any other
   * type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout adViewContainer;

  @NonNull
  public final ImageView btnMapView;

  @NonNull
  public final RelativeLayout llMain;

  /**
   * Only exposed here; this class sets no adapter or items on the list.
   */
  @NonNull
  public final ListView lvPairedDeviceList;

  @NonNull
  public final TextView tvDisclaimer;

  @NonNull
  public final TextView tvNoRecordFound;

  @NonNull
  public final TextView tvTitle;

  private PairedDeviceListBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout adViewContainer, @NonNull ImageView btnMapView,
      @NonNull RelativeLayout llMain, @NonNull ListView lvPairedDeviceList,
      @NonNull TextView tvDisclaimer, @NonNull TextView tvNoRecordFound,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.adViewContainer = adViewContainer;
    this.btnMapView = btnMapView;
    this.llMain = llMain;
    this.lvPairedDeviceList = lvPairedDeviceList;
    this.tvDisclaimer = tvDisclaimer;
    this.tvNoRecordFound = tvNoRecordFound;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PairedDeviceListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PairedDeviceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches; a non-null parent only supplies layout parameters, and
    // attaching happens in the next step.
    View root = inflater.inflate(R.layout.paired_device_list, parent, false);
    if (attachToParent) {
      // When attachToParent is true the parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PairedDeviceListBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one ends the block
    // and its ID is reported.
    int id;
    // After a break, id still holds the last ID tried, which is the view that was not found.
    missingId: {
      id = R.id.adView_container;
      // findChildViewById searches the root's descendants, not the root view itself.
      FrameLayout adViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (adViewContainer == null) {
        break missingId;
      }

      id = R.id.btnMapView;
      ImageView btnMapView = ViewBindings.findChildViewById(rootView, id);
      if (btnMapView == null) {
        break missingId;
      }

      id = R.id.llMain;
      RelativeLayout llMain = ViewBindings.findChildViewById(rootView, id);
      if (llMain == null) {
        break missingId;
      }

      id = R.id.lvPairedDeviceList;
      ListView lvPairedDeviceList = ViewBindings.findChildViewById(rootView, id);
      if (lvPairedDeviceList == null) {
        break missingId;
      }

      id = R.id.tvDisclaimer;
      TextView tvDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (tvDisclaimer == null) {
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

      return new PairedDeviceListBinding((LinearLayout) rootView, adViewContainer, btnMapView,
          llMain, lvPairedDeviceList, tvDisclaimer, tvNoRecordFound, tvTitle);
    }
    // For example, if tvDisclaimer is absent, id equals R.id.tvDisclaimer and the message ends
    // with its resource name in package:id/tvDisclaimer form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
