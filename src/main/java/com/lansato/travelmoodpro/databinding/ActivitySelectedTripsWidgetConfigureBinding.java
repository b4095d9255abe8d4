/*
 * Holds the five required views of the selected-trips widget configuration layout as final fields.
 * inflate builds the tree from R.layout.activity_selected_trips_widget_configure and passes its
 * root to bind. bind finds each child by id in a set order and hands them to the private
 * constructor. A missing child stops bind with a NullPointerException naming the first absent id,
 * and the root must be a LinearLayout because bind casts it unchecked.
 */
package com.lansato.travelmoodpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lansato.travelmoodpro.R;

public final class ActivitySelectedTripsWidgetConfigureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button selectedWidgetCancel;

  @NonNull
  public final TextView selectedWidgetConfigEmpty;

  @NonNull
  public final TextView selectedWidgetCounter;

  @NonNull
  public final Button selectedWidgetSave;

  @NonNull
  public final ListView selectedWidgetTripList;

  /**
   * Two Buttons and two TextViews share types, so only the argument order used by bind keeps, for
   * example, cancel and save from being stored in each other's fields.
   */
  private ActivitySelectedTripsWidgetConfigureBinding(@NonNull LinearLayout rootView,
      @NonNull Button selectedWidgetCancel, @NonNull TextView selectedWidgetConfigEmpty,
      @NonNull TextView selectedWidgetCounter, @NonNull Button selectedWidgetSave,
      @NonNull ListView selectedWidgetTripList) {
    this.rootView = rootView;
    this.selectedWidgetCancel = selectedWidgetCancel;
    this.selectedWidgetConfigEmpty = selectedWidgetConfigEmpty;
    this.selectedWidgetCounter = selectedWidgetCounter;
    this.selectedWidgetSave = selectedWidgetSave;
    this.selectedWidgetTripList = selectedWidgetTripList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelectedTripsWidgetConfigureBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A given parent supplies layout params only; the inflater never attaches. addView attaches when
   * attachToParent is true, which then requires a non-null parent.
   */
  @NonNull
  public static ActivitySelectedTripsWidgetConfigureBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_selected_trips_widget_configure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelectedTripsWidgetConfigureBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each search, so a break leaves it naming the view that failed. Example: if
    // every view but the list is present, id ends as R.id.selected_widget_trip_list.
    missingId: {
      id = R.id.selected_widget_cancel;
      Button selectedWidgetCancel = ViewBindings.findChildViewById(rootView, id);
      if (selectedWidgetCancel == null) {
        break missingId;
      }

      id = R.id.selected_widget_config_empty;
      TextView selectedWidgetConfigEmpty = ViewBindings.findChildViewById(rootView, id);
      if (selectedWidgetConfigEmpty == null) {
        break missingId;
      }

      id = R.id.selected_widget_counter;
      TextView selectedWidgetCounter = ViewBindings.findChildViewById(rootView, id);
      if (selectedWidgetCounter == null) {
        break missingId;
      }

      id = R.id.selected_widget_save;
      Button selectedWidgetSave = ViewBindings.findChildViewById(rootView, id);
      if (selectedWidgetSave == null) {
        break missingId;
      }

      id = R.id.selected_widget_trip_list;
      ListView selectedWidgetTripList = ViewBindings.findChildViewById(rootView, id);
      if (selectedWidgetTripList == null) {
        break missingId;
      }

      // Reached only after all five lookups found a view; the root is cast to LinearLayout here.
      return new ActivitySelectedTripsWidgetConfigureBinding((LinearLayout) rootView,
          selectedWidgetCancel, selectedWidgetConfigEmpty, selectedWidgetCounter,
          selectedWidgetSave, selectedWidgetTripList);
    }
    // Runs only after a break. getResourceName supplies a readable name for the message; an id
    // with no resource name makes it throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
