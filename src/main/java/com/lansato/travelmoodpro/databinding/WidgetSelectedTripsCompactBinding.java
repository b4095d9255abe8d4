/*
 * Wraps the widget_selected_trips_compact layout in typed view references: inflate builds the view
 * tree, and bind resolves fifteen required children by id before calling the private constructor.
 * It keeps the five numbered days, tile and title views but has no tiles container, edit view or
 * header. Lookups run in a fixed order and stop at the first absent id, which is named in a
 * NullPointerException; the root must be a LinearLayout and doubles as background.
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
 * All fields are final and non-null after construction, because bind reaches the constructor only
 * after all fifteen lookups succeed.
 */
public final class WidgetSelectedTripsCompactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the root itself, cast in bind, so it and rootView are one object.
   */
  @NonNull
  public final LinearLayout background;

  /**
   * Days, tile and title views are each numbered 1 to 5 and looked up in that order, one group
   * after another.
   */
  @NonNull
  public final TextView selectedDays1;

  @NonNull
  public final TextView selectedDays2;

  @NonNull
  public final TextView selectedDays3;

  @NonNull
  public final TextView selectedDays4;

  @NonNull
  public final TextView selectedDays5;

  @NonNull
  public final LinearLayout selectedTile1;

  @NonNull
  public final LinearLayout selectedTile2;

  @NonNull
  public final LinearLayout selectedTile3;

  @NonNull
  public final LinearLayout selectedTile4;

  @NonNull
  public final LinearLayout selectedTile5;

  @NonNull
  public final TextView selectedTitle1;

  @NonNull
  public final TextView selectedTitle2;

  @NonNull
  public final TextView selectedTitle3;

  @NonNull
  public final TextView selectedTitle4;

  @NonNull
  public final TextView selectedTitle5;

  /**
   * Private, so bind is the only way in; it trusts its arguments and performs no checks of its
   * own.
   */
  private WidgetSelectedTripsCompactBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout background, @NonNull TextView selectedDays1,
      @NonNull TextView selectedDays2, @NonNull TextView selectedDays3,
      @NonNull TextView selectedDays4, @NonNull TextView selectedDays5,
      @NonNull LinearLayout selectedTile1, @NonNull LinearLayout selectedTile2,
      @NonNull LinearLayout selectedTile3, @NonNull LinearLayout selectedTile4,
      @NonNull LinearLayout selectedTile5, @NonNull TextView selectedTitle1,
      @NonNull TextView selectedTitle2, @NonNull TextView selectedTitle3,
      @NonNull TextView selectedTitle4, @NonNull TextView selectedTitle5) {
    this.rootView = rootView;
    this.background = background;
    this.selectedDays1 = selectedDays1;
    this.selectedDays2 = selectedDays2;
    this.selectedDays3 = selectedDays3;
    this.selectedDays4 = selectedDays4;
    this.selectedDays5 = selectedDays5;
    this.selectedTile1 = selectedTile1;
    this.selectedTile2 = selectedTile2;
    this.selectedTile3 = selectedTile3;
    this.selectedTile4 = selectedTile4;
    this.selectedTile5 = selectedTile5;
    this.selectedTitle1 = selectedTitle1;
    this.selectedTitle2 = selectedTitle2;
    this.selectedTitle3 = selectedTitle3;
    this.selectedTitle4 = selectedTitle4;
    this.selectedTitle5 = selectedTitle5;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetSelectedTripsCompactBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root receives no container LayoutParams and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSelectedTripsCompactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so the returned view is the compact root, not
    // parent; parent, if given, only supplies LayoutParams.
    View root = inflater.inflate(R.layout.widget_selected_trips_compact, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetSelectedTripsCompactBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be named in the error.
    int id;
    // Any break leaves this block with id set to the lookup that failed; the block itself always
    // ends in a return.
    missingId: {
      // This cast throws ClassCastException before any lookup if the root is some other ViewGroup.
      LinearLayout background = (LinearLayout) rootView;

      id = R.id.selected_days_1;
      TextView selectedDays1 = ViewBindings.findChildViewById(rootView, id);
      if (selectedDays1 == null) {
        break missingId;
      }

      id = R.id.selected_days_2;
      TextView selectedDays2 = ViewBindings.findChildViewById(rootView, id);
      if (selectedDays2 == null) {
        break missingId;
      }

      id = R.id.selected_days_3;
      TextView selectedDays3 = ViewBindings.findChildViewById(rootView, id);
      if (selectedDays3 == null) {
        break missingId;
      }

      id = R.id.selected_days_4;
      TextView selectedDays4 = ViewBindings.findChildViewById(rootView, id);
      if (selectedDays4 == null) {
        break missingId;
      }

      id = R.id.selected_days_5;
      TextView selectedDays5 = ViewBindings.findChildViewById(rootView, id);
      if (selectedDays5 == null) {
        break missingId;
      }

      // Example: with all five days views found and selected_tile_1 absent, id is
      // R.id.selected_tile_1 at the break, and no title is searched.
      id = R.id.selected_tile_1;
      LinearLayout selectedTile1 = ViewBindings.findChildViewById(rootView, id);
      if (selectedTile1 == null) {
        break missingId;
      }

      id = R.id.selected_tile_2;
      LinearLayout selectedTile2 = ViewBindings.findChildViewById(rootView, id);
      if (selectedTile2 == null) {
        break missingId;
      }

      id = R.id.selected_tile_3;
      LinearLayout selectedTile3 = ViewBindings.findChildViewById(rootView, id);
      if (selectedTile3 == null) {
        break missingId;
      }

      id = R.id.selected_tile_4;
      LinearLayout selectedTile4 = ViewBindings.findChildViewById(rootView, id);
      if (selectedTile4 == null) {
        break missingId;
      }

      id = R.id.selected_tile_5;
      LinearLayout selectedTile5 = ViewBindings.findChildViewById(rootView, id);
      if (selectedTile5 == null) {
        break missingId;
      }

      id = R.id.selected_title_1;
      TextView selectedTitle1 = ViewBindings.findChildViewById(rootView, id);
      if (selectedTitle1 == null) {
        break missingId;
      }

      id = R.id.selected_title_2;
      TextView selectedTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (selectedTitle2 == null) {
        break missingId;
      }

      id = R.id.selected_title_3;
      TextView selectedTitle3 = ViewBindings.findChildViewById(rootView, id);
      if (selectedTitle3 == null) {
        break missingId;
      }

      id = R.id.selected_title_4;
      TextView selectedTitle4 = ViewBindings.findChildViewById(rootView, id);
      if (selectedTitle4 == null) {
        break missingId;
      }

      id = R.id.selected_title_5;
      TextView selectedTitle5 = ViewBindings.findChildViewById(rootView, id);
      if (selectedTitle5 == null) {
        break missingId;
      }

      // Reached only when no lookup returned null; the root is cast again, so rootView and
      // background match.
      return new WidgetSelectedTripsCompactBinding((LinearLayout) rootView, background,
          selectedDays1, selectedDays2, selectedDays3, selectedDays4, selectedDays5, selectedTile1,
          selectedTile2, selectedTile3, selectedTile4, selectedTile5, selectedTitle1, selectedTitle2,
          selectedTitle3, selectedTitle4, selectedTitle5);
    }
    // Converts the id of the failed lookup into its resource name, so the message says which view
    // the layout is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
