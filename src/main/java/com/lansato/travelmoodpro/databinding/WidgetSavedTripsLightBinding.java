/*
 * Binds the layout R.layout.widget_saved_trips_light, using the same child ids and field types as
 * WidgetSavedTripsBinding. Code can therefore treat either layout alike through matching fields.
 * inflate creates the tree and calls bind. bind finds the count, empty, header and list views in
 * that order, takes the root by cast, and builds a binding only if all are present; otherwise it
 * throws NullPointerException naming the first missing id.
 */
package com.lansato.travelmoodpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lansato.travelmoodpro.R;

public final class WidgetSavedTripsLightBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView widgetCount;

  @NonNull
  public final TextView widgetEmpty;

  @NonNull
  public final LinearLayout widgetHeader;

  /**
   * Holds the root itself, cast in bind, so it is identical to rootView and to getRoot().
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final ListView widgetTripList;

  private WidgetSavedTripsLightBinding(@NonNull LinearLayout rootView,
      @NonNull TextView widgetCount, @NonNull TextView widgetEmpty,
      @NonNull LinearLayout widgetHeader, @NonNull LinearLayout widgetRoot,
      @NonNull ListView widgetTripList) {
    this.rootView = rootView;
    this.widgetCount = widgetCount;
    this.widgetEmpty = widgetEmpty;
    this.widgetHeader = widgetHeader;
    this.widgetRoot = widgetRoot;
    this.widgetTripList = widgetTripList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetSavedTripsLightBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Only addView attaches the root, and it runs when attachToParent is true, which then needs a
   * non-null parent; the inflater is told never to attach.
   */
  @NonNull
  public static WidgetSavedTripsLightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_saved_trips_light, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetSavedTripsLightBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each id is written before its search so that a break carries it out of the block. Example:
    // if only the list is absent, id equals R.id.widget_trip_list when the block is left.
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

      // A cast and not a search: it cannot fail for a missing id, and a non-LinearLayout root
      // throws ClassCastException here.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_trip_list;
      ListView widgetTripList = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripList == null) {
        break missingId;
      }

      return new WidgetSavedTripsLightBinding((LinearLayout) rootView, widgetCount, widgetEmpty,
          widgetHeader, widgetRoot, widgetTripList);
    }
    // Runs only after a break, turning the failed id into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
