/*
 * Gives typed, final access to the nineteen named children of the activity_home layout, whose root
 * is a NestedScrollView. Both inflate overloads create the tree without letting the inflater
 * attach it, then pass it to bind, which is also the entry point when the tree already exists.
 * bind looks up each id in turn and constructs the binding only when every one was found, so
 * holders of an instance can use any field without null checks. If the layout lacks one of the
 * ids, bind throws a NullPointerException whose message carries the resource name of the first one
 * missing.
 */
package com.renvaria.personalcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.renvaria.personalcloud.R;

public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts its argument to NestedScrollView only after all children are
   * found, so a layout with a different root type throws ClassCastException at that point.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnBackup;

  @NonNull
  public final MaterialButton btnBackupPause;

  @NonNull
  public final MaterialButton btnBackupStop;

  @NonNull
  public final MaterialButton btnBrowse;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final MaterialButton btnPickFolder;

  @NonNull
  public final MaterialButton btnSettings;

  /**
   * Though prefixed cb, this field and the three after it are MaterialSwitch instances. Being
   * CompoundButtons, their on or off state is read with isChecked and watched with a
   * checked-change listener.
   */
  @NonNull
  public final MaterialSwitch cbContacts;

  @NonNull
  public final MaterialSwitch cbFolder;

  @NonNull
  public final MaterialSwitch cbPhotos;

  @NonNull
  public final MaterialSwitch cbVideos;

  /**
   * Typed as the Material library's LinearProgressIndicator, so its Material-specific setters are
   * reachable without a cast.
   */
  @NonNull
  public final LinearProgressIndicator progressBar;

  @NonNull
  public final LinearLayout rowBackupControls;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvFolderPath;

  @NonNull
  public final TextView tvLastBackup;

  @NonNull
  public final TextView tvLedger;

  @NonNull
  public final TextView tvNode;

  @NonNull
  public final TextView tvProgress;

  /**
   * Private, so instances come only from bind, which has already rejected every null argument.
   * Fields are final and keep the views for the life of the binding.
   */
  private ActivityHomeBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnBackup, @NonNull MaterialButton btnBackupPause,
      @NonNull MaterialButton btnBackupStop, @NonNull MaterialButton btnBrowse,
      @NonNull MaterialButton btnLogout, @NonNull MaterialButton btnPickFolder,
      @NonNull MaterialButton btnSettings, @NonNull MaterialSwitch cbContacts,
      @NonNull MaterialSwitch cbFolder, @NonNull MaterialSwitch cbPhotos,
      @NonNull MaterialSwitch cbVideos, @NonNull LinearProgressIndicator progressBar,
      @NonNull LinearLayout rowBackupControls, @NonNull TextView tvAccount,
      @NonNull TextView tvFolderPath, @NonNull TextView tvLastBackup, @NonNull TextView tvLedger,
      @NonNull TextView tvNode, @NonNull TextView tvProgress) {
    this.rootView = rootView;
    this.btnBackup = btnBackup;
    this.btnBackupPause = btnBackupPause;
    this.btnBackupStop = btnBackupStop;
    this.btnBrowse = btnBrowse;
    this.btnLogout = btnLogout;
    this.btnPickFolder = btnPickFolder;
    this.btnSettings = btnSettings;
    this.cbContacts = cbContacts;
    this.cbFolder = cbFolder;
    this.cbPhotos = cbPhotos;
    this.cbVideos = cbVideos;
    this.progressBar = progressBar;
    this.rowBackupControls = rowBackupControls;
    this.tvAccount = tvAccount;
    this.tvFolderPath = tvFolderPath;
    this.tvLastBackup = tvLastBackup;
    this.tvLedger = tvLedger;
    this.tvNode = tvNode;
    this.tvProgress = tvProgress;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given and nothing is attached. The caller must install getRoot() itself, for
    // example through setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always asked not to attach. A non-null parent only lends layout params to
    // the root, and attaching happens through the explicit addView call below.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // attachToParent true requires a non-null parent, since addView is invoked on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so on a missing id the root is already a child of parent when the
    // exception propagates.
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id for the error message.
    int id;
    missingId: {
      // The order of these lookups decides which id the error names. For example, with cbPhotos
      // and tvLedger both absent, the message reports cbPhotos, because it is checked first.
      id = R.id.btnBackup;
      MaterialButton btnBackup = ViewBindings.findChildViewById(rootView, id);
      if (btnBackup == null) {
        break missingId;
      }

      id = R.id.btnBackupPause;
      MaterialButton btnBackupPause = ViewBindings.findChildViewById(rootView, id);
      if (btnBackupPause == null) {
        break missingId;
      }

      id = R.id.btnBackupStop;
      MaterialButton btnBackupStop = ViewBindings.findChildViewById(rootView, id);
      if (btnBackupStop == null) {
        break missingId;
      }

      id = R.id.btnBrowse;
      MaterialButton btnBrowse = ViewBindings.findChildViewById(rootView, id);
      if (btnBrowse == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnPickFolder;
      MaterialButton btnPickFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnPickFolder == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      MaterialButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.cbContacts;
      MaterialSwitch cbContacts = ViewBindings.findChildViewById(rootView, id);
      if (cbContacts == null) {
        break missingId;
      }

      id = R.id.cbFolder;
      MaterialSwitch cbFolder = ViewBindings.findChildViewById(rootView, id);
      if (cbFolder == null) {
        break missingId;
      }

      id = R.id.cbPhotos;
      MaterialSwitch cbPhotos = ViewBindings.findChildViewById(rootView, id);
      if (cbPhotos == null) {
        break missingId;
      }

      id = R.id.cbVideos;
      MaterialSwitch cbVideos = ViewBindings.findChildViewById(rootView, id);
      if (cbVideos == null) {
        break missingId;
      }

      id = R.id.progressBar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rowBackupControls;
      LinearLayout rowBackupControls = ViewBindings.findChildViewById(rootView, id);
      if (rowBackupControls == null) {
        break missingId;
      }

      id = R.id.tvAccount;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tvFolderPath;
      TextView tvFolderPath = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderPath == null) {
        break missingId;
      }

      id = R.id.tvLastBackup;
      TextView tvLastBackup = ViewBindings.findChildViewById(rootView, id);
      if (tvLastBackup == null) {
        break missingId;
      }

      id = R.id.tvLedger;
      TextView tvLedger = ViewBindings.findChildViewById(rootView, id);
      if (tvLedger == null) {
        break missingId;
      }

      id = R.id.tvNode;
      TextView tvNode = ViewBindings.findChildViewById(rootView, id);
      if (tvNode == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      // Reached only after all nineteen lookups succeeded. The root cast happens last, so a
      // missing child is always reported before a wrong root type.
      return new ActivityHomeBinding((NestedScrollView) rootView, btnBackup, btnBackupPause,
          btnBackupStop, btnBrowse, btnLogout, btnPickFolder, btnSettings, cbContacts, cbFolder,
          cbPhotos, cbVideos, progressBar, rowBackupControls, tvAccount, tvFolderPath, tvLastBackup,
          tvLedger, tvNode, tvProgress);
    }
    // getResourceName maps the integer id to its package:type/entry form, so the exception text
    // names the missing view rather than showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
