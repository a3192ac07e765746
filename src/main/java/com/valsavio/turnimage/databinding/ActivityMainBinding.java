/*
 * Gives typed, non-null access to the views of the activity_main layout. inflate creates the view
 * tree and hands it to bind. bind looks up eight child views by id and either builds a binding
 * that holds them with the root or throws, naming the first id it could not find. The one-argument
 * inflate delegates to the three-argument form with no parent, so every inflate ends in bind. All
 * fields are final and set once in the private constructor, so a binding keeps pointing at the
 * tree it was built from.
 */
package com.valsavio.turnimage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.valsavio.turnimage.R;

/**
 * Instances come only from bind, since the constructor is private, and each public field refers to
 * a view inside the tree that getRoot returns.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout adViewContainer;

  @NonNull
  public final ImageButton cameraButton;

  @NonNull
  public final ImageButton galleryButton;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Button privacyPolicyButton;

  @NonNull
  public final ImageButton saveButton;

  @NonNull
  public final ImageButton turnLeftButton;

  @NonNull
  public final ImageButton turnRightButton;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout adViewContainer, @NonNull ImageButton cameraButton,
      @NonNull ImageButton galleryButton, @NonNull ImageView imageView,
      @NonNull Button privacyPolicyButton, @NonNull ImageButton saveButton,
      @NonNull ImageButton turnLeftButton, @NonNull ImageButton turnRightButton) {
    this.rootView = rootView;
    this.adViewContainer = adViewContainer;
    this.cameraButton = cameraButton;
    this.galleryButton = galleryButton;
    this.imageView = imageView;
    this.privacyPolicyButton = privacyPolicyButton;
    this.saveButton = saveButton;
    this.turnLeftButton = turnLeftButton;
    this.turnRightButton = turnRightButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached, and addView attaches it afterwards only when
    // requested, so bind receives the layout's own root view rather than the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id set for the error message.
    int id;
    missingId: {
      id = R.id.ad_view_container;
      FrameLayout adViewContainer = rootView.findViewById(id);
      if (adViewContainer == null) {
        break missingId;
      }

      id = R.id.camera_button;
      ImageButton cameraButton = rootView.findViewById(id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.gallery_button;
      ImageButton galleryButton = rootView.findViewById(id);
      if (galleryButton == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.privacy_policy_button;
      Button privacyPolicyButton = rootView.findViewById(id);
      if (privacyPolicyButton == null) {
        break missingId;
      }

      id = R.id.save_button;
      ImageButton saveButton = rootView.findViewById(id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.turn_left_button;
      ImageButton turnLeftButton = rootView.findViewById(id);
      if (turnLeftButton == null) {
        break missingId;
      }

      id = R.id.turn_right_button;
      ImageButton turnRightButton = rootView.findViewById(id);
      if (turnRightButton == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so a tree with any other root type fails with
      // ClassCastException even when all eight ids are found.
      return new ActivityMainBinding((ConstraintLayout) rootView, adViewContainer, cameraButton,
          galleryButton, imageView, privacyPolicyButton, saveButton, turnLeftButton,
          turnRightButton);
    }
    // This line is reached only through a break, so id holds the first missing id in check order.
    // For example, if the ad container and camera button exist but the gallery button is absent,
    // the message names the resource name of gallery_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
