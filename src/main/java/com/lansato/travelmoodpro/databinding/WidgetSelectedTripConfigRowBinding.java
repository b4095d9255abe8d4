/*
 * Binds a LinearLayout-rooted layout that holds a CheckBox, an order-number text and two move
 * texts, one for up and one for down. inflate optionally attaches the inflated root to a parent
 * and then calls bind. bind checks the four children in a fixed order and builds the object only
 * when all exist. Each call produces a fresh binding with no shared state.
 */
package com.lansato.travelmoodpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lansato.travelmoodpro.R;

/**
 * Holds only references to existing views and never changes them, so list or adapter code that
 * reuses this row controls its content.
 */
public final class WidgetSelectedTripConfigRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox selectedConfigCheckbox;

  @NonNull
  public final TextView selectedConfigMoveDown;

  @NonNull
  public final TextView selectedConfigMoveUp;

  @NonNull
  public final TextView selectedConfigOrderNumber;

  /**
   * Reachable only through bind, so every view passed in has already been found.
   */
  private WidgetSelectedTripConfigRowBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox selectedConfigCheckbox, @NonNull TextView selectedConfigMoveDown,
      @NonNull TextView selectedConfigMoveUp, @NonNull TextView selectedConfigOrderNumber) {
    this.rootView = rootView;
    this.selectedConfigCheckbox = selectedConfigCheckbox;
    this.selectedConfigMoveDown = selectedConfigMoveDown;
    this.selectedConfigMoveUp = selectedConfigMoveUp;
    this.selectedConfigOrderNumber = selectedConfigOrderNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached, with no parent to supply layout parameters.
   */
  @NonNull
  public static WidgetSelectedTripConfigRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSelectedTripConfigRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout parameters only, and attaching is left to the explicit addView below.
    View root = inflater.inflate(R.layout.widget_selected_trip_config_row, parent, false);
    // If attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, because it is cast without a check when the binding is built.
   */
  @NonNull
  public static WidgetSelectedTripConfigRowBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one aborts with its ID.
    int id;
    // id keeps the ID of the lookup in progress, so the error after the block names the exact
    // missing view.
    missingId: {
      id = R.id.selected_config_checkbox;
      CheckBox selectedConfigCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (selectedConfigCheckbox == null) {
        break missingId;
      }

      id = R.id.selected_config_move_down;
      TextView selectedConfigMoveDown = ViewBindings.findChildViewById(rootView, id);
      if (selectedConfigMoveDown == null) {
        break missingId;
      }

      // Example: if the CheckBox and move-down text exist but selected_config_move_up does not,
      // the break leaves id at that ID, the order-number lookup never runs, and the message names
      // move_up.
      id = R.id.selected_config_move_up;
      TextView selectedConfigMoveUp = ViewBindings.findChildViewById(rootView, id);
      if (selectedConfigMoveUp == null) {
        break missingId;
      }

      id = R.id.selected_config_order_number;
      TextView selectedConfigOrderNumber = ViewBindings.findChildViewById(rootView, id);
      if (selectedConfigOrderNumber == null) {
        break missingId;
      }

      // Unlike the preview bindings, this layout gets no separate field for the root; it is
      // reached only through getRoot.
      return new WidgetSelectedTripConfigRowBinding((LinearLayout) rootView,
          selectedConfigCheckbox, selectedConfigMoveDown, selectedConfigMoveUp,
          selectedConfigOrderNumber);
    }
    // getResourceName turns the numeric ID into a readable name for the message, and throws if no
    // resource has that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
