/*
 * Binds a LinearLayout-rooted layout to typed fields. Besides a count text, an empty-state text
 * and a header, it holds five rows, each with a title text and a days text. The one-argument
 * inflate delegates to the three-argument form, which inflates the layout and hands the root to
 * bind. bind looks up eighteen children in a fixed order and builds the object only after all are
 * present. If any lookup fails, no object is created and a NullPointerException carries the
 * missing view's resource name. Each call returns a new, independent binding.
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
 * Holds references only, with every field final and set once, so a binding never points at
 * different views after it is built.
 */
public final class WidgetSavedTripsPreviewLightBinding implements ViewBinding {
  /**
   * Private, exposed through getRoot, and identical to widgetRoot. The two give the same view.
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
   * The days texts are a third set of five fields next to rows and titles. Slot n of each set is
   * matched only by its numeric suffix, not by layout nesting.
   */
  @NonNull
  public final TextView widgetTripDays1;

  @NonNull
  public final TextView widgetTripDays2;

  @NonNull
  public final TextView widgetTripDays3;

  @NonNull
  public final TextView widgetTripDays4;

  @NonNull
  public final TextView widgetTripDays5;

  /**
   * Row containers are looked up after all five days texts, so a missing row is reported only if
   * every days text was found first.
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
   * Only bind calls this constructor, so each argument is known to be non-null when it runs.
   */
  private WidgetSavedTripsPreviewLightBinding(@NonNull LinearLayout rootView,
      @NonNull TextView widgetCount, @NonNull TextView widgetEmpty,
      @NonNull LinearLayout widgetHeader, @NonNull LinearLayout widgetRoot,
      @NonNull TextView widgetTripDays1, @NonNull TextView widgetTripDays2,
      @NonNull TextView widgetTripDays3, @NonNull TextView widgetTripDays4,
      @NonNull TextView widgetTripDays5, @NonNull LinearLayout widgetTripRow1,
      @NonNull LinearLayout widgetTripRow2, @NonNull LinearLayout widgetTripRow3,
      @NonNull LinearLayout widgetTripRow4, @NonNull LinearLayout widgetTripRow5,
      @NonNull TextView widgetTripTitle1, @NonNull TextView widgetTripTitle2,
      @NonNull TextView widgetTripTitle3, @NonNull TextView widgetTripTitle4,
      @NonNull TextView widgetTripTitle5) {
    this.rootView = rootView;
    this.widgetCount = widgetCount;
    this.widgetEmpty = widgetEmpty;
    this.widgetHeader = widgetHeader;
    this.widgetRoot = widgetRoot;
    this.widgetTripDays1 = widgetTripDays1;
    this.widgetTripDays2 = widgetTripDays2;
    this.widgetTripDays3 = widgetTripDays3;
    this.widgetTripDays4 = widgetTripDays4;
    this.widgetTripDays5 = widgetTripDays5;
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

  /**
   * Fulfils the ViewBinding contract by returning the LinearLayout root passed to the constructor.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut that inflates detached, with no parent for layout parameters.
   */
  @NonNull
  public static WidgetSavedTripsPreviewLightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSavedTripsPreviewLightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout parameters, and false stops it from attaching the
    // view, because addView below handles that.
    View root = inflater.inflate(R.layout.widget_saved_trips_preview_light, parent, false);
    // With attachToParent true, parent must be non-null, or the addView call fails.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, because it is cast without a check, and it must contain every
   * ID looked up below.
   */
  @NonNull
  public static WidgetSavedTripsPreviewLightBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one aborts with its ID.
    int id;
    // The labelled block lets any failed lookup jump straight to the error path after it, with id
    // still set to the failing ID.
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

      // Taken from rootView itself rather than looked up, because findChildViewById searches only
      // below rootView, so the root's own ID would not match.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_trip_days_1;
      TextView widgetTripDays1 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripDays1 == null) {
        break missingId;
      }

      id = R.id.widget_trip_days_2;
      TextView widgetTripDays2 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripDays2 == null) {
        break missingId;
      }

      id = R.id.widget_trip_days_3;
      TextView widgetTripDays3 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripDays3 == null) {
        break missingId;
      }

      id = R.id.widget_trip_days_4;
      TextView widgetTripDays4 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripDays4 == null) {
        break missingId;
      }

      // Example: if days texts 1 to 3 exist and widget_trip_days_4 is missing, id is
      // widget_trip_days_4 at the break. Days 5, all rows and all titles are never looked up, and
      // the message names days 4.
      id = R.id.widget_trip_days_5;
      TextView widgetTripDays5 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripDays5 == null) {
        break missingId;
      }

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

      // This is the last of the eighteen lookups: count, empty and header, then five each of days
      // texts, rows and titles.
      id = R.id.widget_trip_title_5;
      TextView widgetTripTitle5 = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripTitle5 == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded. The root is both rootView and widgetRoot.
      return new WidgetSavedTripsPreviewLightBinding((LinearLayout) rootView, widgetCount,
          widgetEmpty, widgetHeader, widgetRoot, widgetTripDays1, widgetTripDays2, widgetTripDays3,
          widgetTripDays4, widgetTripDays5, widgetTripRow1, widgetTripRow2, widgetTripRow3,
          widgetTripRow4, widgetTripRow5, widgetTripTitle1, widgetTripTitle2, widgetTripTitle3,
          widgetTripTitle4, widgetTripTitle5);
    }
    // Converts the failing numeric ID into a readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
