/*
 * Binds the activity_office_preview layout: a LinearLayout root holding a close control, a
 * ProgressBar, two TextViews and a WebView. The inflate overloads build the layout and hand its
 * root to bind. bind resolves the five child views in the order btnDocClose, docLoading,
 * tvDocError, tvDocTitle, webView. It constructs the binding only when all five are found, and
 * otherwise throws with the resource name of the first missing id.
 */
package com.renvaria.personalcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvaria.personalcloud.R;

public final class ActivityOfficePreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The close control is typed as a TextView. If the view under this id is not a TextView or a
   * subclass, bind fails with ClassCastException on assignment.
   */
  @NonNull
  public final TextView btnDocClose;

  @NonNull
  public final ProgressBar docLoading;

  @NonNull
  public final TextView tvDocError;

  @NonNull
  public final TextView tvDocTitle;

  @NonNull
  public final WebView webView;

  /**
   * The constructor is private, so only bind creates instances, and it does so only with all five
   * views resolved.
   */
  private ActivityOfficePreviewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnDocClose, @NonNull ProgressBar docLoading, @NonNull TextView tvDocError,
      @NonNull TextView tvDocTitle, @NonNull WebView webView) {
    this.rootView = rootView;
    this.btnDocClose = btnDocClose;
    this.docLoading = docLoading;
    this.tvDocError = tvDocError;
    this.tvDocTitle = tvDocTitle;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOfficePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOfficePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false so bind always gets the inflated root. If attachToParent is
    // true, the root is then added to parent, which must be non-null in that case.
    View root = inflater.inflate(R.layout.activity_office_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOfficePreviewBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // Only a break reaches the code after this block; a full match returns from inside it.
    missingId: {
      id = R.id.btnDocClose;
      TextView btnDocClose = ViewBindings.findChildViewById(rootView, id);
      if (btnDocClose == null) {
        break missingId;
      }

      id = R.id.docLoading;
      ProgressBar docLoading = ViewBindings.findChildViewById(rootView, id);
      if (docLoading == null) {
        break missingId;
      }

      id = R.id.tvDocError;
      TextView tvDocError = ViewBindings.findChildViewById(rootView, id);
      if (tvDocError == null) {
        break missingId;
      }

      id = R.id.tvDocTitle;
      TextView tvDocTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDocTitle == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, because this cast is the only check of the root's type.
      return new ActivityOfficePreviewBinding((LinearLayout) rootView, btnDocClose, docLoading,
          tvDocError, tvDocTitle, webView);
    }
    // Example: if the layout lacks webView, the four earlier lookups pass, id stays R.id.webView,
    // and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
