/*
 * Wraps the widget_selected_trips_preview layout, whose only bound view is its LinearLayout root;
 * bind does no child lookups, so it never raises a missing-view error.
 */
package com.lansato.travelmoodpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lansato.travelmoodpro.R;

public final class WidgetSelectedTripsPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout background;

  private WidgetSelectedTripsPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout background) {
    this.rootView = rootView;
    this.background = background;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetSelectedTripsPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSelectedTripsPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_selected_trips_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With no children to find, binding only casts the root; a root that is not a LinearLayout
   * throws ClassCastException.
   */
  @NonNull
  public static WidgetSelectedTripsPreviewBinding bind(@NonNull View rootView) {
    // Explicit check despite @NonNull, so a null argument fails here with the message rootView
    // rather than inside the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    LinearLayout background = (LinearLayout) rootView;

    // rootView and background are the same object.
    return new WidgetSelectedTripsPreviewBinding((LinearLayout) rootView, background);
  }
}
