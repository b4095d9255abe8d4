/*
 * Binds the row layout R.layout.widget_saved_trip_row_light. It uses the same label id,
 * R.id.widget_trip_row_label, and the same shape as WidgetSavedTripRowDarkBinding. bind takes the
 * root as the click target, searches below it for the label, and either returns a binding holding
 * both or throws NullPointerException naming the missing label id.
 */
package com.lansato.travelmoodpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lansato.travelmoodpro.R;

public final class WidgetSavedTripRowLightBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout widgetTripRowClickTarget;

  @NonNull
  public final TextView widgetTripRowLabel;

  private WidgetSavedTripRowLightBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout widgetTripRowClickTarget, @NonNull TextView widgetTripRowLabel) {
    this.rootView = rootView;
    this.widgetTripRowClickTarget = widgetTripRowClickTarget;
    this.widgetTripRowLabel = widgetTripRowLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetSavedTripRowLightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent, if given, only shapes the root's layout params. When attachToParent is true, parent
   * must be non-null, because addView is then called on it.
   */
  @NonNull
  public static WidgetSavedTripRowLightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_saved_trip_row_light, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetSavedTripRowLightBinding bind(@NonNull View rootView) {
    // The root doubles as the click target, so this field and getRoot() return one object. A
    // non-LinearLayout root throws ClassCastException here.
    LinearLayout widgetTripRowClickTarget = (LinearLayout) rootView;
    int id = R.id.widget_trip_row_label;
    TextView widgetTripRowLabel = ViewBindings.findChildViewById(rootView, id);
    // Only the label can be missing; getResourceName turns its id into the readable name used in
    // the message.
    if (widgetTripRowLabel == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new WidgetSavedTripRowLightBinding((LinearLayout) rootView, widgetTripRowClickTarget,
        widgetTripRowLabel);
  }
}
