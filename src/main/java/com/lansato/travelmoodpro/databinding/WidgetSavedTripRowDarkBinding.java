/*
 * Binds one row layout, R.layout.widget_saved_trip_row_dark, whose only required child is the
 * label TextView. inflate creates the row and passes its root to bind. bind uses the root itself
 * as the click target and looks up only the label, throwing NullPointerException with the label's
 * resource name when it is absent.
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

public final class WidgetSavedTripRowDarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout widgetTripRowClickTarget;

  @NonNull
  public final TextView widgetTripRowLabel;

  private WidgetSavedTripRowDarkBinding(@NonNull LinearLayout rootView,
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
  public static WidgetSavedTripRowDarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches; when attachToParent is true, parent must be non-null, since
   * addView is called on it.
   */
  @NonNull
  public static WidgetSavedTripRowDarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_saved_trip_row_dark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetSavedTripRowDarkBinding bind(@NonNull View rootView) {
    // Cast rather than looked up, so widgetTripRowClickTarget and getRoot() are the same
    // LinearLayout. A root of any other type fails here with ClassCastException before the lookup
    // runs.
    LinearLayout widgetTripRowClickTarget = (LinearLayout) rootView;
    int id = R.id.widget_trip_row_label;
    TextView widgetTripRowLabel = ViewBindings.findChildViewById(rootView, id);
    // With a single lookup there is no labelled block; the failure is reported right where it
    // occurs.
    if (widgetTripRowLabel == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new WidgetSavedTripRowDarkBinding((LinearLayout) rootView, widgetTripRowClickTarget,
        widgetTripRowLabel);
  }
}
