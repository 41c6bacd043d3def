/*
 * Holds typed references to the views of the activity_login layout, so callers reach the login
 * controls through fields instead of repeated lookups. Either inflate overload builds the layout
 * and passes its root to bind. bind resolves the button, the three text inputs and the four text
 * views in a fixed order. It constructs the binding only after all of them are found. A view
 * missing from the layout ends the lookup with an exception, never with a partly filled binding.
 */
package com.renvaria.personalcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.renvaria.personalcloud.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etServer;

  @NonNull
  public final TextInputEditText etUser;

  @NonNull
  public final TextView tvBeian;

  @NonNull
  public final TextView tvCheckUpdate;

  @NonNull
  public final TextView tvCopyright;

  @NonNull
  public final TextView tvError;

  /**
   * The constructor is private, so every instance comes from bind, and each public field is
   * non-null once construction finishes.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogin,
      @NonNull TextInputEditText etPassword, @NonNull TextInputEditText etServer,
      @NonNull TextInputEditText etUser, @NonNull TextView tvBeian,
      @NonNull TextView tvCheckUpdate, @NonNull TextView tvCopyright, @NonNull TextView tvError) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.etPassword = etPassword;
    this.etServer = etServer;
    this.etUser = etUser;
    this.tvBeian = tvBeian;
    this.tvCheckUpdate = tvCheckUpdate;
    this.tvCopyright = tvCopyright;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView that bind cast and stored, which is the top of the inflated layout.
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and never attaches, so the root's layout params are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that bind receives the layout's own root and not the parent.
    // Passing parent still lets the inflater build layout params suited to that container.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      // attachToParent set to true requires a non-null parent, because this call dereferences it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // Control leaves this block only by return or by break, so the code after it runs only when a
    // view is missing.
    missingId: {
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etServer;
      TextInputEditText etServer = ViewBindings.findChildViewById(rootView, id);
      if (etServer == null) {
        break missingId;
      }

      id = R.id.etUser;
      TextInputEditText etUser = ViewBindings.findChildViewById(rootView, id);
      if (etUser == null) {
        break missingId;
      }

      id = R.id.tvBeian;
      TextView tvBeian = ViewBindings.findChildViewById(rootView, id);
      if (tvBeian == null) {
        break missingId;
      }

      id = R.id.tvCheckUpdate;
      TextView tvCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckUpdate == null) {
        break missingId;
      }

      id = R.id.tvCopyright;
      TextView tvCopyright = ViewBindings.findChildViewById(rootView, id);
      if (tvCopyright == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView. Any other root type fails here with
      // ClassCastException, after all eight lookups have succeeded.
      return new ActivityLoginBinding((ScrollView) rootView, btnLogin, etPassword, etServer, etUser,
          tvBeian, tvCheckUpdate, tvCopyright, tvError);
    }
    // getResourceName turns the numeric id into its package:type/entry name. For example, a
    // missing tvError is reported by name rather than as a raw integer. If several views are
    // absent, only the first in lookup order, from btnLogin to tvError, is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
