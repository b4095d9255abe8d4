/*
 * Wraps the inflated saved-trips screen layout and keeps a final reference to each of its required
 * views, so callers reach them as fields instead of repeating lookups. Control runs from inflate
 * to bind to the private constructor. inflate builds the view tree from
 * R.layout.activity_saved_trips. bind then finds each child id in a fixed order, and the
 * constructor stores what it found. A binding is built only when every lookup succeeds: the first
 * absent id ends bind with a NullPointerException naming that resource. The root must be a
 * LinearLayout, because bind casts it without a check.
 */
package com.lansato.travelmoodpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lansato.travelmoodpro.R;

/**
 * Instances cannot change once built. Every field is final and set once by the private
 * constructor, which only bind calls, so no field of a returned binding is ever null.
 */
public final class ActivitySavedTripsBinding implements ViewBinding {
  /**
   * Top view of the layout; getRoot returns it, and it is the same object as nativeSavedTripsRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final ImageView clearSearchButton;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final ImageView gridViewButton;

  @NonNull
  public final ListView listView;

  @NonNull
  public final ImageView nativeAvatarImage;

  @NonNull
  public final TextView nativeBrandPro;

  @NonNull
  public final TextView nativeBrandTitle;

  @NonNull
  public final ImageView nativeHeaderLogo;

  @NonNull
  public final TextView nativeSavedEyebrow;

  /**
   * Not found by id: bind casts the root view itself into this field, so it always equals
   * rootView.
   */
  @NonNull
  public final LinearLayout nativeSavedTripsRoot;

  @NonNull
  public final LinearLayout nativeSearchSurface;

  @NonNull
  public final ImageView refreshTripsButton;

  /**
   * Typed as EditText rather than TextView, so callers get the editable type without casting.
   */
  @NonNull
  public final EditText searchTripsInput;

  @NonNull
  public final ImageView sortChevronIcon;

  @NonNull
  public final LinearLayout sortPickerTrigger;

  @NonNull
  public final TextView sortTripsButton;

  @NonNull
  public final TextView tvLibraryCount;

  @NonNull
  public final TextView tvResultsCount;

  @NonNull
  public final TextView tvSavedTripsTitle;

  @NonNull
  public final ImageView viewModeButton;

  /**
   * Only bind calls this, after all lookups have succeeded, and arguments are stored exactly as
   * passed. Many parameters share a type, such as the TextViews and ImageViews, so the order bind
   * passes them in is the only thing that keeps each view in its matching field.
   */
  private ActivitySavedTripsBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull ImageView clearSearchButton, @NonNull TextView emptyState,
      @NonNull ImageView gridViewButton, @NonNull ListView listView,
      @NonNull ImageView nativeAvatarImage, @NonNull TextView nativeBrandPro,
      @NonNull TextView nativeBrandTitle, @NonNull ImageView nativeHeaderLogo,
      @NonNull TextView nativeSavedEyebrow, @NonNull LinearLayout nativeSavedTripsRoot,
      @NonNull LinearLayout nativeSearchSurface, @NonNull ImageView refreshTripsButton,
      @NonNull EditText searchTripsInput, @NonNull ImageView sortChevronIcon,
      @NonNull LinearLayout sortPickerTrigger, @NonNull TextView sortTripsButton,
      @NonNull TextView tvLibraryCount, @NonNull TextView tvResultsCount,
      @NonNull TextView tvSavedTripsTitle, @NonNull ImageView viewModeButton) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.clearSearchButton = clearSearchButton;
    this.emptyState = emptyState;
    this.gridViewButton = gridViewButton;
    this.listView = listView;
    this.nativeAvatarImage = nativeAvatarImage;
    this.nativeBrandPro = nativeBrandPro;
    this.nativeBrandTitle = nativeBrandTitle;
    this.nativeHeaderLogo = nativeHeaderLogo;
    this.nativeSavedEyebrow = nativeSavedEyebrow;
    this.nativeSavedTripsRoot = nativeSavedTripsRoot;
    this.nativeSearchSurface = nativeSearchSurface;
    this.refreshTripsButton = refreshTripsButton;
    this.searchTripsInput = searchTripsInput;
    this.sortChevronIcon = sortChevronIcon;
    this.sortPickerTrigger = sortPickerTrigger;
    this.sortTripsButton = sortTripsButton;
    this.tvLibraryCount = tvLibraryCount;
    this.tvResultsCount = tvResultsCount;
    this.tvSavedTripsTitle = tvSavedTripsTitle;
    this.viewModeButton = viewModeButton;
  }

  /**
   * Implements ViewBinding and returns the LinearLayout given to the constructor, the view to
   * attach to a window or a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to build the root's layout params from, and
   * nothing is attached.
   */
  @NonNull
  public static ActivitySavedTripsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false, even when a parent is given, so the parent only
   * supplies layout params. Attaching is left to the explicit addView below. When attachToParent
   * is true, parent must be non-null, since addView is called on it.
   */
  @NonNull
  public static ActivitySavedTripsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_saved_trips, parent, false);
    // Adding after inflating keeps the returned root equal to the layout's top view. If the
    // inflater attached it instead, it would return the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // All lookups happen in bind; if a view is missing, it throws here before any binding is
    // returned.
    return bind(root);
  }

  /**
   * Finds every required child in a fixed order and either returns a complete binding or throws;
   * it never returns a partial one. Lookups search below rootView, not rootView itself, and
   * rootView is cast to LinearLayout twice without a check.
   */
  @NonNull
  public static ActivitySavedTripsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step writes id before searching, so when a break leaves the block, id still holds the
    // one that failed. Example: if btnBack is found but clearSearchButton is not, id equals
    // R.id.clearSearchButton at the break, and the message names that resource.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.clearSearchButton;
      ImageView clearSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (clearSearchButton == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.gridViewButton;
      ImageView gridViewButton = ViewBindings.findChildViewById(rootView, id);
      if (gridViewButton == null) {
        break missingId;
      }

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.nativeAvatarImage;
      ImageView nativeAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (nativeAvatarImage == null) {
        break missingId;
      }

      id = R.id.nativeBrandPro;
      TextView nativeBrandPro = ViewBindings.findChildViewById(rootView, id);
      if (nativeBrandPro == null) {
        break missingId;
      }

      id = R.id.nativeBrandTitle;
      TextView nativeBrandTitle = ViewBindings.findChildViewById(rootView, id);
      if (nativeBrandTitle == null) {
        break missingId;
      }

      id = R.id.nativeHeaderLogo;
      ImageView nativeHeaderLogo = ViewBindings.findChildViewById(rootView, id);
      if (nativeHeaderLogo == null) {
        break missingId;
      }

      id = R.id.nativeSavedEyebrow;
      TextView nativeSavedEyebrow = ViewBindings.findChildViewById(rootView, id);
      if (nativeSavedEyebrow == null) {
        break missingId;
      }

      // Taken by cast instead of a lookup, so this step cannot fail and leaves id unchanged at
      // R.id.nativeSavedEyebrow.
      LinearLayout nativeSavedTripsRoot = (LinearLayout) rootView;

      id = R.id.nativeSearchSurface;
      LinearLayout nativeSearchSurface = ViewBindings.findChildViewById(rootView, id);
      if (nativeSearchSurface == null) {
        break missingId;
      }

      id = R.id.refreshTripsButton;
      ImageView refreshTripsButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshTripsButton == null) {
        break missingId;
      }

      id = R.id.searchTripsInput;
      EditText searchTripsInput = ViewBindings.findChildViewById(rootView, id);
      if (searchTripsInput == null) {
        break missingId;
      }

      id = R.id.sortChevronIcon;
      ImageView sortChevronIcon = ViewBindings.findChildViewById(rootView, id);
      if (sortChevronIcon == null) {
        break missingId;
      }

      id = R.id.sortPickerTrigger;
      LinearLayout sortPickerTrigger = ViewBindings.findChildViewById(rootView, id);
      if (sortPickerTrigger == null) {
        break missingId;
      }

      id = R.id.sortTripsButton;
      TextView sortTripsButton = ViewBindings.findChildViewById(rootView, id);
      if (sortTripsButton == null) {
        break missingId;
      }

      id = R.id.tvLibraryCount;
      TextView tvLibraryCount = ViewBindings.findChildViewById(rootView, id);
      if (tvLibraryCount == null) {
        break missingId;
      }

      id = R.id.tvResultsCount;
      TextView tvResultsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvResultsCount == null) {
        break missingId;
      }

      id = R.id.tvSavedTripsTitle;
      TextView tvSavedTripsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSavedTripsTitle == null) {
        break missingId;
      }

      id = R.id.viewModeButton;
      ImageView viewModeButton = ViewBindings.findChildViewById(rootView, id);
      if (viewModeButton == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups returned non-null. The root is cast again here for
      // the private rootView field.
      return new ActivitySavedTripsBinding((LinearLayout) rootView, btnBack, clearSearchButton,
          emptyState, gridViewButton, listView, nativeAvatarImage, nativeBrandPro, nativeBrandTitle,
          nativeHeaderLogo, nativeSavedEyebrow, nativeSavedTripsRoot, nativeSearchSurface,
          refreshTripsButton, searchTripsInput, sortChevronIcon, sortPickerTrigger,
          sortTripsButton, tvLibraryCount, tvResultsCount, tvSavedTripsTitle, viewModeButton);
    }
    // Runs only after a break. getResourceName turns the integer id into its resource name so the
    // message is readable. If the id has no resource name, getResourceName throws
    // Resources.NotFoundException instead of this NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
