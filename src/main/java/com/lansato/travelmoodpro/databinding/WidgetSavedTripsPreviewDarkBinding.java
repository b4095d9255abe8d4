/*
 * Inflates or wraps a layout whose root is a LinearLayout, with a count text, an empty-state text,
 * a header, and five row and title pairs, and exposes each as a typed final field. Both inflate
 * overloads funnel into bind. bind resolves every child by resource ID and only then calls the
 * private constructor, so an instance exists only when every view was found. Each call to inflate
 * or bind builds a fresh object around the views it is given, and instances share no state.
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

/**
 * Instances only hold references to the views and never change them, so whoever attaches the root
 * decides how long the views live.
 */
public final class WidgetSavedTripsPreviewDarkBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot. It is the same object as widgetRoot, so both paths
   * reach the identical LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView widgetCount;

  @NonNull
  public final TextView widgetEmpty;

  @NonNull
  public final LinearLayout widgetHeader;

  @NonNull
  public final LinearLayout widgetRoot;

  /**
   * The five rows are separate fields, not an array, so code that walks them must name
   * widgetTripRow1 to widgetTripRow5 one by one.
   */
  @NonNull
  public final LinearLayout widgetTripRow1;

  @NonNull
  public final LinearLayout widgetTripRow2;

  @NonNull
  public final LinearLayout widgetTripRow3;

  @NonNull
  public final LinearLayout widgetTripRow4;

  @NonNull
  public final LinearLayout widgetTripRow5;

  /**
   * Title n is looked up on its own, not inside row n, so the binding does not check that a title
   * sits in its matching row.
   */
  @NonNull
  public final TextView widgetTripTitle1;

  @NonNull
  public final TextView widgetTripTitle2;

  @NonNull
  public final TextView widgetTripTitle3;

  @NonNull
  public final TextView widgetTripTitle4;

  @NonNull
  public final TextView widgetTripTitle5;

  /**
   * Private so that bind is the only way to get an instance, which means every argument has
   * already passed the null checks there.
   */
  private WidgetSavedTripsPreviewDarkBinding(@NonNull LinearLayout rootView,
      @NonNull TextView widgetCount, @NonNull TextView widgetEmpty,
      @NonNull LinearLayout widgetHeader, @NonNull LinearLayout widgetRoot,
      @NonNull LinearLayout widgetTripRow1, @NonNull LinearLayout widgetTripRow2,
      @NonNull LinearLayout widgetTripRow3, @NonNull LinearLayout widgetTripRow4,
      @NonNull LinearLayout widgetTripRow5, @NonNull TextView widgetTripTitle1,
      @NonNull TextView widgetTripTitle2, @NonNull TextView widgetTripTitle3,
      @NonNull TextView widgetTripTitle4, @NonNull TextView widgetTripTitle5) {
    this.rootView = rootView;
    this.widgetCount = widgetCount;
    this.widgetEmpty = widgetEmpty;
    this.widgetHeader = widgetHeader;
    this.widgetRoot = widgetRoot;
    this.widgetTripRow1 = widgetTripRow1;
    this.widgetTripRow2 = widgetTripRow2;
    this.widgetTripRow3 = widgetTripRow3;
    this.widgetTripRow4 = widgetTripRow4;
    this.widgetTripRow5 = widgetTripRow5;
    this.widgetTripTitle1 = widgetTripTitle1;
    this.widgetTripTitle2 = widgetTripTitle2;
    this.widgetTripTitle3 = widgetTripTitle3;
    this.widgetTripTitle4 = widgetTripTitle4;
    this.widgetTripTitle5 = widgetTripTitle5;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and stays
   * detached.
   */
  @NonNull
  public static WidgetSavedTripsPreviewDarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSavedTripsPreviewDarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent supplies layout parameters for the root, while false keeps the inflater from
    // attaching it. Attachment happens explicitly below.
    View root = inflater.inflate(R.layout.widget_saved_trips_preview_dark, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a view inflated elsewhere. rootView must be a LinearLayout, because it is cast twice
   * without a check.
   */
  @NonNull
  public static WidgetSavedTripsPreviewDarkBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one aborts with its ID.
    int id;
    // id always holds the ID of the lookup in progress, so after a break it names exactly the view
    // that was missing.
    missingId: {
      id = R.id.widget_count;
      TextView widgetCount = ViewBindings.findChildViewById(rootView, id);
      if (widgetCount == null) {
        break missingId;
      }

      id = R.id.widget_empty;
      TextView widgetEmpty = ViewBindings.findChildViewById(rootView, id);
      if (widgetEmpty == null) {
        break missingId;
      }

      id = R.id.widget_header;
      LinearLayout widgetHeader = ViewBindings.findChildViewById(rootView, id);
      if (widgetHeader == null) {
        break missingId;
      }

      // The root is not searched for, because findChildViewById looks only below rootView and
      // would not match the root's own ID, so the root is reused directly.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_trip_row_1;
      LinearLayout widgetTripRow1 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripRow1 == null) {
        break missingId;
      }

      id = R.id.widget_trip_row_2;
      LinearLayout widgetTripRow2 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripRow2 == null) {
        break missingId;
      }

      id = R.id.widget_trip_row_3;
      LinearLayout widgetTripRow3 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripRow3 == null) {
        break missingId;
      }

      id = R.id.widget_trip_row_4;
      LinearLayout widgetTripRow4 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripRow4 == null) {
        break missingId;
      }

      id = R.id.widget_trip_row_5;
      LinearLayout widgetTripRow5 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripRow5 == null) {
        break missingId;
      }

      // Example: if all five rows exist but widget_trip_title_3 is absent, titles 1 and 2 are
      // found and id becomes widget_trip_title_3. The break then skips titles 4 and 5, and the
      // exception names that ID.
      id = R.id.widget_trip_title_1;
      TextView widgetTripTitle1 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripTitle1 == null) {
        break missingId;
      }

      id = R.id.widget_trip_title_2;
      TextView widgetTripTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripTitle2 == null) {
        break missingId;
      }

      id = R.id.widget_trip_title_3;
      TextView widgetTripTitle3 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripTitle3 == null) {
        break missingId;
      }

      id = R.id.widget_trip_title_4;
      TextView widgetTripTitle4 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripTitle4 == null) {
        break missingId;
      }

      id = R.id.widget_trip_title_5;
      TextView widgetTripTitle5 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripTitle5 == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded. The root is passed twice, as rootView
      // and as widgetRoot.
      return new WidgetSavedTripsPreviewDarkBinding((LinearLayout) rootView, widgetCount,
          widgetEmpty, widgetHeader, widgetRoot, widgetTripRow1, widgetTripRow2, widgetTripRow3,
          widgetTripRow4, widgetTripRow5, widgetTripTitle1, widgetTripTitle2, widgetTripTitle3,
          widgetTripTitle4, widgetTripTitle5);
    }
    // getResourceName turns the numeric ID into its package:type/entry name for the message, and
    // throws itself if the ID has no resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
