/*
 * Holds typed references to the views of the welcome_activity layout: a RelativeLayout root, a
 * version text, a logo image and a second text. inflate loads the layout and passes it to bind.
 * bind finds three children by ID, reuses the root itself as the ivR field, and throws naming the
 * first child that is missing.
 */
package com.gk.blfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gk.blfinder.R;

public final class WelcomeActivityBinding implements ViewBinding {
  /**
   * The same object as ivR, since bind passes the root for both.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final ImageView imvLogo;

  /**
   * Not a child lookup; bind assigns the root view to this field.
   */
  @NonNull
  public final RelativeLayout ivR;

  @NonNull
  public final TextView txtATR;

  private WelcomeActivityBinding(@NonNull RelativeLayout rootView, @NonNull TextView appVersion,
      @NonNull ImageView imvLogo, @NonNull RelativeLayout ivR, @NonNull TextView txtATR) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.imvLogo = imvLogo;
    this.ivR = ivR;
    this.txtATR = txtATR;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WelcomeActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WelcomeActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The optional parent affects only layout parameters; attaching is done below.
    View root = inflater.inflate(R.layout.welcome_activity, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WelcomeActivityBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one ends the block
    // and its ID is reported.
    int id;
    missingId: {
      // The layout ID is app_version; the field uses its camel-case form appVersion.
      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.imvLogo;
      ImageView imvLogo = ViewBindings.findChildViewById(rootView, id);
      if (imvLogo == null) {
        break missingId;
      }

      // findChildViewById does not match the root itself, so this view is taken by casting
      // instead; a non-RelativeLayout root throws ClassCastException here, before txtATR is
      // checked.
      RelativeLayout ivR = (RelativeLayout) rootView;

      id = R.id.txtATR;
      TextView txtATR = ViewBindings.findChildViewById(rootView, id);
      if (txtATR == null) {
        break missingId;
      }

      // Receives the root twice, once as the root and once as ivR.
      return new WelcomeActivityBinding((RelativeLayout) rootView, appVersion, imvLogo, ivR,
          txtATR);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
