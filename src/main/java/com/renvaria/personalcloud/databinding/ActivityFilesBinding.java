/*
 * Wraps the views of the activity_files layout in typed final fields, so callers reach each
 * button, progress bar, list and text view without looking it up again. Callers use one of the
 * inflate overloads, or pass an already inflated tree to bind. Both inflate overloads build the
 * tree without letting the inflater attach it, then hand it to bind. bind resolves every id in a
 * fixed order and creates an instance only once all seventeen children are found, so a returned
 * binding never holds a null field. A layout missing any of them fails at bind time with a
 * NullPointerException naming the first absent id.
 */
package com.renvaria.personalcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.renvaria.personalcloud.R;

public final class ActivityFilesBinding implements ViewBinding {
  /**
   * Top of the inflated tree and the value getRoot returns. bind casts the view it receives to
   * LinearLayout, so a layout whose root is another type fails there with a ClassCastException and
   * never reaches this field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDownloadPause;

  @NonNull
  public final MaterialButton btnDownloadStop;

  @NonNull
  public final MaterialButton btnMkdir;

  @NonNull
  public final MaterialButton btnNode;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final MaterialButton btnUp;

  @NonNull
  public final MaterialButton btnUpload;

  @NonNull
  public final MaterialButton btnUploadPause;

  @NonNull
  public final MaterialButton btnUploadStop;

  @NonNull
  public final ProgressBar downloadProgress;

  @NonNull
  public final ListView listFiles;

  @NonNull
  public final LinearLayout rowDownloadControls;

  @NonNull
  public final LinearLayout rowUploadControls;

  @NonNull
  public final TextView tvNodeInfo;

  @NonNull
  public final TextView tvPath;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final ProgressBar uploadProgress;

  /**
   * Private, so only bind creates instances, and only after every argument has been checked for
   * null. All fields are final and never reassigned after this point.
   */
  private ActivityFilesBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnDownloadPause, @NonNull MaterialButton btnDownloadStop,
      @NonNull MaterialButton btnMkdir, @NonNull MaterialButton btnNode,
      @NonNull MaterialButton btnRefresh, @NonNull MaterialButton btnUp,
      @NonNull MaterialButton btnUpload, @NonNull MaterialButton btnUploadPause,
      @NonNull MaterialButton btnUploadStop, @NonNull ProgressBar downloadProgress,
      @NonNull ListView listFiles, @NonNull LinearLayout rowDownloadControls,
      @NonNull LinearLayout rowUploadControls, @NonNull TextView tvNodeInfo,
      @NonNull TextView tvPath, @NonNull TextView tvStatus, @NonNull ProgressBar uploadProgress) {
    this.rootView = rootView;
    this.btnDownloadPause = btnDownloadPause;
    this.btnDownloadStop = btnDownloadStop;
    this.btnMkdir = btnMkdir;
    this.btnNode = btnNode;
    this.btnRefresh = btnRefresh;
    this.btnUp = btnUp;
    this.btnUpload = btnUpload;
    this.btnUploadPause = btnUploadPause;
    this.btnUploadStop = btnUploadStop;
    this.downloadProgress = downloadProgress;
    this.listFiles = listFiles;
    this.rowDownloadControls = rowDownloadControls;
    this.rowUploadControls = rowUploadControls;
    this.tvNodeInfo = tvNodeInfo;
    this.tvPath = tvPath;
    this.tvStatus = tvStatus;
    this.uploadProgress = uploadProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFilesBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach request, so the returned root is left unattached. The caller
    // must place getRoot() into the view hierarchy itself, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFilesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true. A non-null
    // parent here only supplies layout params for the root; the actual attaching is done by the
    // explicit addView below.
    View root = inflater.inflate(R.layout.activity_files, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if an id is missing the root has already been added to
    // parent when the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static ActivityFilesBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id for the error message.
    int id;
    missingId: {
      // Lookups run in field order, so when several ids are missing the one reported is the
      // earliest here. For example, with btnUp and tvPath both absent, the message names btnUp.
      id = R.id.btnDownloadPause;
      MaterialButton btnDownloadPause = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadPause == null) {
        break missingId;
      }

      id = R.id.btnDownloadStop;
      MaterialButton btnDownloadStop = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadStop == null) {
        break missingId;
      }

      id = R.id.btnMkdir;
      MaterialButton btnMkdir = ViewBindings.findChildViewById(rootView, id);
      if (btnMkdir == null) {
        break missingId;
      }

      id = R.id.btnNode;
      MaterialButton btnNode = ViewBindings.findChildViewById(rootView, id);
      if (btnNode == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnUp;
      MaterialButton btnUp = ViewBindings.findChildViewById(rootView, id);
      if (btnUp == null) {
        break missingId;
      }

      id = R.id.btnUpload;
      MaterialButton btnUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpload == null) {
        break missingId;
      }

      id = R.id.btnUploadPause;
      MaterialButton btnUploadPause = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadPause == null) {
        break missingId;
      }

      id = R.id.btnUploadStop;
      MaterialButton btnUploadStop = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadStop == null) {
        break missingId;
      }

      id = R.id.downloadProgress;
      ProgressBar downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.listFiles;
      ListView listFiles = ViewBindings.findChildViewById(rootView, id);
      if (listFiles == null) {
        break missingId;
      }

      id = R.id.rowDownloadControls;
      LinearLayout rowDownloadControls = ViewBindings.findChildViewById(rootView, id);
      if (rowDownloadControls == null) {
        break missingId;
      }

      id = R.id.rowUploadControls;
      LinearLayout rowUploadControls = ViewBindings.findChildViewById(rootView, id);
      if (rowUploadControls == null) {
        break missingId;
      }

      id = R.id.tvNodeInfo;
      TextView tvNodeInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvNodeInfo == null) {
        break missingId;
      }

      id = R.id.tvPath;
      TextView tvPath = ViewBindings.findChildViewById(rootView, id);
      if (tvPath == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.uploadProgress;
      ProgressBar uploadProgress = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgress == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded. The root cast comes last, so a missing
      // child is reported before a wrong root type.
      return new ActivityFilesBinding((LinearLayout) rootView, btnDownloadPause, btnDownloadStop,
          btnMkdir, btnNode, btnRefresh, btnUp, btnUpload, btnUploadPause, btnUploadStop,
          downloadProgress, listFiles, rowDownloadControls, rowUploadControls, tvNodeInfo, tvPath,
          tvStatus, uploadProgress);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // identifies the view by name rather than by a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
