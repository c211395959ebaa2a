/*
 * Holds typed references to the views of the scan_device_list layout: a LinearLayout root, a menu
 * image, buttons for paired devices and for searching, a ListView of Bluetooth devices, and
 * empty-state and title texts. Both inflate methods inflate that layout and finish in bind, the
 * single place where children are resolved. bind checks each child in turn and throws on the first
 * absent one. Otherwise it builds the instance, whose fields stay fixed. Unlike the other device
 * layouts here, this one has no ad container.
 */
package com.gk.blfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public final class ScanDeviceListBinding implements ViewBinding {
  /**
   * bind casts the view it receives to LinearLayout, so that root type is required.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnMenu;

  @NonNull
  public final Button btnPairedDevice;

  @NonNull
  public final Button btnSearchDevice;

  @NonNull
  public final RelativeLayout llMain;

  @NonNull
  public final ListView lvBluetoothDevices;

  /**
   * The layout ID is no_record; the field name is its camel-case form.
   */
  @NonNull
  public final TextView noRecord;

  @NonNull
  public final TextView tvTitle;

  private ScanDeviceListBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnMenu,
      @NonNull Button btnPairedDevice, @NonNull Button btnSearchDevice,
      @NonNull RelativeLayout llMain, @NonNull ListView lvBluetoothDevices,
      @NonNull TextView noRecord, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnMenu = btnMenu;
    this.btnPairedDevice = btnPairedDevice;
    this.btnSearchDevice = btnSearchDevice;
    this.llMain = llMain;
    this.lvBluetoothDevices = lvBluetoothDevices;
    this.noRecord = noRecord;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanDeviceListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent supplying layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanDeviceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag means inflation never attaches; the optional parent only informs layout
    // parameters.
    View root = inflater.inflate(R.layout.scan_device_list, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanDeviceListBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one ends the block
    // and its ID is reported.
    int id;
    // Each lookup first stores its ID in id, so a break leaves the failing ID there.
    missingId: {
      id = R.id.btnMenu;
      // Searches only below the root; the root itself is never matched.
      ImageView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btnPairedDevice;
      Button btnPairedDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnPairedDevice == null) {
        break missingId;
      }

      id = R.id.btnSearchDevice;
      Button btnSearchDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchDevice == null) {
        break missingId;
      }

      id = R.id.llMain;
      RelativeLayout llMain = ViewBindings.findChildViewById(rootView, id);
      if (llMain == null) {
        break missingId;
      }

      id = R.id.lvBluetoothDevices;
      ListView lvBluetoothDevices = ViewBindings.findChildViewById(rootView, id);
      if (lvBluetoothDevices == null) {
        break missingId;
      }

      // Looked up under no_record; a missing view is reported by that name, not as noRecord.
      id = R.id.no_record;
      TextView noRecord = ViewBindings.findChildViewById(rootView, id);
      if (noRecord == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Runs only when all seven children are present.
      return new ScanDeviceListBinding((LinearLayout) rootView, btnMenu, btnPairedDevice,
          btnSearchDevice, llMain, lvBluetoothDevices, noRecord, tvTitle);
    }
    // The resource name comes back as package:id/name, for example the btnSearchDevice entry when
    // that button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
