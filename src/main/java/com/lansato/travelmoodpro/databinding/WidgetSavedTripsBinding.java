/*
 * Holds the views of the saved-trips widget layout, R.layout.widget_saved_trips: a count TextView,
 * an empty-state TextView, a header LinearLayout, the root and a ListView. inflate builds the tree
 * and passes it to bind. bind searches for each child id in order and calls the private
 * constructor only once all of them are found. The first missing id ends bind with a
 * NullPointerException naming it.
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

public final class WidgetSavedTripsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView widgetCount;

  @NonNull
  public final TextView widgetEmpty;

  @NonNull
  public final LinearLayout widgetHeader;

  /**
   * Filled by casting the root, so it is the same object as rootView and as getRoot().
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final ListView widgetTripList;

  private WidgetSavedTripsBinding(@NonNull LinearLayout rootView, @NonNull TextView widgetCount,
      @NonNull TextView widgetEmpty, @NonNull LinearLayout widgetHeader,
      @NonNull LinearLayout widgetRoot, @NonNull ListView widgetTripList) {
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
  public static WidgetSavedTripsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed only for layout params. Attaching is done by addView below, so
   * attachToParent true needs a non-null parent.
   */
  @NonNull
  public static WidgetSavedTripsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_saved_trips, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetSavedTripsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is updated before each search so that it names the failed view after a break. Example:
    // with the count and empty views present but the header missing, id is R.id.widget_header at
    // the break.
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

      // No lookup happens here, so id keeps R.id.widget_header until the list search replaces it.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_trip_list;
      ListView widgetTripList = ViewBindings.findChildViewById(rootView, id);
      if (widgetTripList == null) {
        break missingId;
      }

      return new WidgetSavedTripsBinding((LinearLayout) rootView, widgetCount, widgetEmpty,
          widgetHeader, widgetRoot, widgetTripList);
    }
    // Runs only after a break; getResourceName throws Resources.NotFoundException itself if the id
    // has no resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
