/*
 * Binds the activity_player layout: a LinearLayout root with a close control, a ProgressBar, a
 * title and a hint TextView, and a VideoView. Both inflate overloads end in bind. bind looks up
 * each child by id in a fixed order and builds the binding only after every lookup succeeds. A
 * missing view makes bind throw a NullPointerException naming the first id it could not find.
 */
package com.renvaria.personalcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvaria.personalcloud.R;

public final class ActivityPlayerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnPlayerClose;

  @NonNull
  public final ProgressBar playerLoading;

  @NonNull
  public final TextView tvPlayerHint;

  @NonNull
  public final TextView tvPlayerTitle;

  /**
   * If the view under this id is not a VideoView, bind fails with ClassCastException when
   * assigning it.
   */
  @NonNull
  public final VideoView videoView;

  /**
   * The constructor is private, and the arguments are positional. Swapping the two adjacent
   * TextView parameters would still compile but would bind the hint and the title to the wrong
   * fields.
   */
  private ActivityPlayerBinding(@NonNull LinearLayout rootView, @NonNull TextView btnPlayerClose,
      @NonNull ProgressBar playerLoading, @NonNull TextView tvPlayerHint,
      @NonNull TextView tvPlayerTitle, @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.btnPlayerClose = btnPlayerClose;
    this.playerLoading = playerLoading;
    this.tvPlayerHint = tvPlayerHint;
    this.tvPlayerTitle = tvPlayerTitle;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // This single-argument form inflates with no parent and never attaches the result.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached by the inflater itself. The manual addView below does that only
    // on request, so a null parent with attachToParent set to true throws.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // The block either returns a complete binding or breaks out with id set to the lookup that
    // failed.
    missingId: {
      id = R.id.btnPlayerClose;
      TextView btnPlayerClose = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerClose == null) {
        break missingId;
      }

      id = R.id.playerLoading;
      ProgressBar playerLoading = ViewBindings.findChildViewById(rootView, id);
      if (playerLoading == null) {
        break missingId;
      }

      id = R.id.tvPlayerHint;
      TextView tvPlayerHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerHint == null) {
        break missingId;
      }

      id = R.id.tvPlayerTitle;
      TextView tvPlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerTitle == null) {
        break missingId;
      }

      id = R.id.videoView;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ActivityPlayerBinding((LinearLayout) rootView, btnPlayerClose, playerLoading,
          tvPlayerHint, tvPlayerTitle, videoView);
    }
    // If both tvPlayerHint and videoView are missing, the message names only tvPlayerHint, the
    // earlier of the two in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
