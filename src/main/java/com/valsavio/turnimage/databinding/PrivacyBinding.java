/*
 * Binds the privacy layout, whose root is a ScrollView, to a typed object that exposes its back
 * button. inflate builds the tree and passes it to bind, which finds the button by id or throws,
 * naming the missing id.
 */
package com.valsavio.turnimage.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.valsavio.turnimage.R;

public final class PrivacyBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button backButton;

  private PrivacyBinding(@NonNull ScrollView rootView, @NonNull Button backButton) {
    this.rootView = rootView;
    this.backButton = backButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching and added to the parent only when asked, so bind
    // receives the layout root itself.
    View root = inflater.inflate(R.layout.privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivacyBinding bind(@NonNull View rootView) {
    Button backButton = rootView.findViewById(R.id.back_button);
    if (backButton == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.back_button);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast requires the bound view to be a ScrollView, and any other root type throws
    // ClassCastException.
    return new PrivacyBinding((ScrollView) rootView, backButton);
  }
}
