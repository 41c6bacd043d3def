/*
 * Binds the activity_settings layout, whose root is an androidx NestedScrollView. The layout holds
 * three buttons, three text inputs, four MaterialSwitch toggles and six TextViews. The inflate
 * overloads build the layout and forward the root to bind. bind resolves all sixteen children in
 * alphabetical field order and constructs the binding only when every one is present. Otherwise it
 * stops at the first missing view and throws a NullPointerException naming that id's resource
 * entry. Every field is final and set once, so the binding reflects the views that existed at bind
 * time.
 */
package com.renvaria.personalcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.renvaria.personalcloud.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * The three buttons are looked up first, in the order btnBack, btnFailures, btnSave.
   */
  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnFailures;

  @NonNull
  public final MaterialButton btnSave;

  /**
   * etMaxVideo and etServer are TextInputEditText, but etNode below is a different input type.
   */
  @NonNull
  public final TextInputEditText etMaxVideo;

  /**
   * etNode is the only MaterialAutoCompleteTextView here. A view of another class under this id
   * makes bind fail with ClassCastException.
   */
  @NonNull
  public final MaterialAutoCompleteTextView etNode;

  @NonNull
  public final TextInputEditText etServer;

  /**
   * The four switches are resolved in the order swAuto, swInsecure, swVideos, swWifi.
   */
  @NonNull
  public final MaterialSwitch swAuto;

  @NonNull
  public final MaterialSwitch swInsecure;

  @NonNull
  public final MaterialSwitch swVideos;

  @NonNull
  public final MaterialSwitch swWifi;

  /**
   * There are six TextViews: five share the tvAbout prefix, and tvNodeHint is looked up last of
   * all sixteen views.
   */
  @NonNull
  public final TextView tvAboutCopyright;

  @NonNull
  public final TextView tvAboutIcp;

  @NonNull
  public final TextView tvAboutPackage;

  @NonNull
  public final TextView tvAboutSign;

  @NonNull
  public final TextView tvAboutVersion;

  @NonNull
  public final TextView tvNodeHint;

  /**
   * The constructor is private and takes sixteen positional arguments, several of the same type in
   * a row. Swapping two MaterialSwitch or TextView arguments would compile but wire views to the
   * wrong fields, so the order must match bind's call.
   */
  private ActivitySettingsBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnFailures,
      @NonNull MaterialButton btnSave, @NonNull TextInputEditText etMaxVideo,
      @NonNull MaterialAutoCompleteTextView etNode, @NonNull TextInputEditText etServer,
      @NonNull MaterialSwitch swAuto, @NonNull MaterialSwitch swInsecure,
      @NonNull MaterialSwitch swVideos, @NonNull MaterialSwitch swWifi,
      @NonNull TextView tvAboutCopyright, @NonNull TextView tvAboutIcp,
      @NonNull TextView tvAboutPackage, @NonNull TextView tvAboutSign,
      @NonNull TextView tvAboutVersion, @NonNull TextView tvNodeHint) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnFailures = btnFailures;
    this.btnSave = btnSave;
    this.etMaxVideo = etMaxVideo;
    this.etNode = etNode;
    this.etServer = etServer;
    this.swAuto = swAuto;
    this.swInsecure = swInsecure;
    this.swVideos = swVideos;
    this.swWifi = swWifi;
    this.tvAboutCopyright = tvAboutCopyright;
    this.tvAboutIcp = tvAboutIcp;
    this.tvAboutPackage = tvAboutPackage;
    this.tvAboutSign = tvAboutSign;
    this.tvAboutVersion = tvAboutVersion;
    this.tvNodeHint = tvNodeHint;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    // Returns the NestedScrollView stored by bind, which is the top of the inflated hierarchy.
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // This form passes no parent, so nothing is attached and the root gets no container-specific
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind sees the layout root. The explicit addView below handles
    // attaching, and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // After a break, id holds the failed lookup; a full run returns from inside the block. Because
    // each lookup is reached only if every earlier one succeeded, at most one missing view is
    // reported.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnFailures;
      MaterialButton btnFailures = ViewBindings.findChildViewById(rootView, id);
      if (btnFailures == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.etMaxVideo;
      TextInputEditText etMaxVideo = ViewBindings.findChildViewById(rootView, id);
      if (etMaxVideo == null) {
        break missingId;
      }

      id = R.id.etNode;
      MaterialAutoCompleteTextView etNode = ViewBindings.findChildViewById(rootView, id);
      if (etNode == null) {
        break missingId;
      }

      id = R.id.etServer;
      TextInputEditText etServer = ViewBindings.findChildViewById(rootView, id);
      if (etServer == null) {
        break missingId;
      }

      id = R.id.swAuto;
      MaterialSwitch swAuto = ViewBindings.findChildViewById(rootView, id);
      if (swAuto == null) {
        break missingId;
      }

      id = R.id.swInsecure;
      MaterialSwitch swInsecure = ViewBindings.findChildViewById(rootView, id);
      if (swInsecure == null) {
        break missingId;
      }

      id = R.id.swVideos;
      MaterialSwitch swVideos = ViewBindings.findChildViewById(rootView, id);
      if (swVideos == null) {
        break missingId;
      }

      id = R.id.swWifi;
      MaterialSwitch swWifi = ViewBindings.findChildViewById(rootView, id);
      if (swWifi == null) {
        break missingId;
      }

      id = R.id.tvAboutCopyright;
      TextView tvAboutCopyright = ViewBindings.findChildViewById(rootView, id);
      if (tvAboutCopyright == null) {
        break missingId;
      }

      id = R.id.tvAboutIcp;
      TextView tvAboutIcp = ViewBindings.findChildViewById(rootView, id);
      if (tvAboutIcp == null) {
        break missingId;
      }

      id = R.id.tvAboutPackage;
      TextView tvAboutPackage = ViewBindings.findChildViewById(rootView, id);
      if (tvAboutPackage == null) {
        break missingId;
      }

      id = R.id.tvAboutSign;
      TextView tvAboutSign = ViewBindings.findChildViewById(rootView, id);
      if (tvAboutSign == null) {
        break missingId;
      }

      id = R.id.tvAboutVersion;
      TextView tvAboutVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAboutVersion == null) {
        break missingId;
      }

      id = R.id.tvNodeHint;
      TextView tvNodeHint = ViewBindings.findChildViewById(rootView, id);
      if (tvNodeHint == null) {
        break missingId;
      }

      // The root must be an androidx.core NestedScrollView, not android.widget.ScrollView. Any
      // other root class fails this cast after all sixteen lookups have succeeded.
      return new ActivitySettingsBinding((NestedScrollView) rootView, btnBack, btnFailures, btnSave,
          etMaxVideo, etNode, etServer, swAuto, swInsecure, swVideos, swWifi, tvAboutCopyright,
          tvAboutIcp, tvAboutPackage, tvAboutSign, tvAboutVersion, tvNodeHint);
    }
    // Example: if only swWifi is missing, the lookups for the three buttons, three inputs and
    // first three switches succeed. id is left at R.id.swWifi, and that entry's name ends the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
