/*
 * Wraps the widget_selected_trips layout in typed view references: inflate builds the view tree
 * from the layout resource, and bind finds eighteen required child views by id and passes them,
 * with the root, to the private constructor. Every field is final and set once, so a binding
 * either comes back with all its views or is never created. The lookups run in a fixed order and
 * stop at the first id that is absent, which is reported by resource name in a
 * NullPointerException. The root must be a LinearLayout, and that one object serves as both
 * rootView and background.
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
 * Holds one reference per required view; none is null once built, because bind reaches the
 * constructor only after every lookup has succeeded.
 */
public final class WidgetSelectedTripsBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same instance as background, since bind fills both from the one
   * rootView argument.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Not looked up by id: bind casts the root itself into this field, so it refers to rootView and
   * not to a separate child.
   */
  @NonNull
  public final LinearLayout background;

  /**
   * First of five numbered TextViews that bind resolves from selected_days_1 through
   * selected_days_5, in ascending order, before any tile is searched.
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

  /**
   * The five tiles are resolved from selected_tile_1 to selected_tile_5; a view with one of those
   * ids but another type fails at the implicit cast on assignment in bind, not at the null check.
   */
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

  /**
   * Required like every other child; the search covers all views below rootView, so which of them
   * this container actually holds is never checked.
   */
  @NonNull
  public final LinearLayout selectedTilesContainer;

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

  @NonNull
  public final TextView selectedWidgetEdit;

  @NonNull
  public final LinearLayout selectedWidgetHeader;

  private WidgetSelectedTripsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout background, @NonNull TextView selectedDays1,
      @NonNull TextView selectedDays2, @NonNull TextView selectedDays3,
      @NonNull TextView selectedDays4, @NonNull TextView selectedDays5,
      @NonNull LinearLayout selectedTile1, @NonNull LinearLayout selectedTile2,
      @NonNull LinearLayout selectedTile3, @NonNull LinearLayout selectedTile4,
      @NonNull LinearLayout selectedTile5, @NonNull LinearLayout selectedTilesContainer,
      @NonNull TextView selectedTitle1, @NonNull TextView selectedTitle2,
      @NonNull TextView selectedTitle3, @NonNull TextView selectedTitle4,
      @NonNull TextView selectedTitle5, @NonNull TextView selectedWidgetEdit,
      @NonNull LinearLayout selectedWidgetHeader) {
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
    this.selectedTilesContainer = selectedTilesContainer;
    this.selectedTitle1 = selectedTitle1;
    this.selectedTitle2 = selectedTitle2;
    this.selectedTitle3 = selectedTitle3;
    this.selectedTitle4 = selectedTitle4;
    this.selectedTitle5 = selectedTitle5;
    this.selectedWidgetEdit = selectedWidgetEdit;
    this.selectedWidgetHeader = selectedWidgetHeader;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetSelectedTripsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no LayoutParams from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSelectedTripsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false because with true the inflater would return parent, not the
    // inflated root; parent still supplies LayoutParams, and attaching is done separately below.
    View root = inflater.inflate(R.layout.widget_selected_trips, parent, false);
    // When attaching, parent has to be non-null because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetSelectedTripsBinding bind(@NonNull View rootView) {
    // Each lookup stores its id first, so the first missing view can be named in the error.
    int id;
    // Labeled block: a failed lookup breaks out to the code after it and skips the constructor;
    // success never falls out of the block because it ends in a return.
    missingId: {
      // If the root is not a LinearLayout, this cast throws ClassCastException before any
      // missing-view check runs.
      LinearLayout background = (LinearLayout) rootView;

      id = R.id.selected_days_1;
      TextView selectedDays1 = ViewBindings.findChildViewById(rootView, id);
      if (selectedDays1 == null) {
        break missingId;
      }

      id = R.id.selected_days_2;
      TextView selectedDays2 = ViewBindings.findChildViewById(rootView, id);
      // Example: with selected_days_1 present and selected_days_2 absent, id holds
      // R.id.selected_days_2 at this break, the error names that id, and the sixteen later lookups
      // are never tried.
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

      id = R.id.selected_tiles_container;
      LinearLayout selectedTilesContainer = ViewBindings.findChildViewById(rootView, id);
      if (selectedTilesContainer == null) {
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

      id = R.id.selected_widget_edit;
      TextView selectedWidgetEdit = ViewBindings.findChildViewById(rootView, id);
      if (selectedWidgetEdit == null) {
        break missingId;
      }

      id = R.id.selected_widget_header;
      LinearLayout selectedWidgetHeader = ViewBindings.findChildViewById(rootView, id);
      if (selectedWidgetHeader == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups returned non-null; the root is cast again for the
      // rootView parameter, so both root fields hold the same object.
      return new WidgetSelectedTripsBinding((LinearLayout) rootView, background, selectedDays1,
          selectedDays2, selectedDays3, selectedDays4, selectedDays5, selectedTile1, selectedTile2,
          selectedTile3, selectedTile4, selectedTile5, selectedTilesContainer, selectedTitle1,
          selectedTitle2, selectedTitle3, selectedTitle4, selectedTitle5, selectedWidgetEdit,
          selectedWidgetHeader);
    }
    // id still holds the value assigned just before the lookup that failed; getResourceName turns
    // it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks a required view surfaces as a NullPointerException, so code catching
    // that type also catches this case.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
