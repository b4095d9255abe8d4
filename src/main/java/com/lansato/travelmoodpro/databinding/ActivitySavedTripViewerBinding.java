/*
 * Binds the saved-trip viewer layout. inflate builds the view tree and hands it to bind, which
 * looks up twelve required children by id in a fixed order and stores them with the root in final
 * fields. Each lookup runs only if the one before it succeeded, so the first absent view stops the
 * chain and only its id is reported through an exception. The root view itself fills two fields,
 * rootView and nativeViewerRoot.
 */
package com.lansato.travelmoodpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lansato.travelmoodpro.R;

public final class ActivitySavedTripViewerBinding implements ViewBinding {
    /**
     * Holds the same object as nativeViewerRoot, and getRoot returns it.
     */
    private final LinearLayout rootView;

    public final TextView btnBack;

    /**
     * Not looked up by id: bind fills it with the root view cast to LinearLayout, so it always
     * refers to the same view as rootView.
     */
    public final LinearLayout nativeViewerRoot;

    public final LinearLayout previewContext;

    public final TextView previewDatesInfo;

    public final LinearLayout previewDatesLine;

    public final LinearLayout previewHead;

    public final LinearLayout previewMetaRow;

    public final LinearLayout previewPrimaryRow;

    public final ImageView previewSavedIcon;

    public final TextView previewSavedInfo;

    public final LinearLayout previewSavedLine;

    public final TextView previewTripInfo;

    public final WebView webView;

    /**
     * Only bind calls this, and only after every child lookup has returned a non-null view, so a
     * binding never holds a missing child.
     */
    private ActivitySavedTripViewerBinding(LinearLayout rootView, TextView btnBack,
            LinearLayout nativeViewerRoot, LinearLayout previewContext, TextView previewDatesInfo,
            LinearLayout previewDatesLine, LinearLayout previewHead, LinearLayout previewMetaRow,
            LinearLayout previewPrimaryRow, ImageView previewSavedIcon, TextView previewSavedInfo,
            LinearLayout previewSavedLine, TextView previewTripInfo, WebView webView) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.nativeViewerRoot = nativeViewerRoot;
        this.previewContext = previewContext;
        this.previewDatesInfo = previewDatesInfo;
        this.previewDatesLine = previewDatesLine;
        this.previewHead = previewHead;
        this.previewMetaRow = previewMetaRow;
        this.previewPrimaryRow = previewPrimaryRow;
        this.previewSavedIcon = previewSavedIcon;
        this.previewSavedInfo = previewSavedInfo;
        this.previewSavedLine = previewSavedLine;
        this.previewTripInfo = previewTripInfo;
        this.webView = webView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivitySavedTripViewerBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    public static ActivitySavedTripViewerBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, and the view is added below with addView
        // instead, so parent must be non-null when attachToParent is true.
        View view = inflater.inflate(R.layout.activity_saved_trip_viewer, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Returns a binding only when all twelve children are found under view. Otherwise it throws
     * NullPointerException naming the first missing id, in the order btnBack, previewContext, and
     * so on through webView.
     */
    public static ActivitySavedTripViewerBinding bind(View view) {
        int id;
        TextView btnBack = ViewBindings.findChildViewById(view, R.id.btnBack);
        if (btnBack != null) {
            // The root is taken directly rather than searched for, so this cast throws
            // ClassCastException if the layout's root is not a LinearLayout.
            LinearLayout nativeViewerRoot = (LinearLayout) view;
            LinearLayout previewContext = ViewBindings.findChildViewById(view, R.id.previewContext);
            if (previewContext != null) {
                TextView previewDatesInfo = ViewBindings.findChildViewById(view, R.id.previewDatesInfo);
                if (previewDatesInfo != null) {
                    LinearLayout previewDatesLine = ViewBindings.findChildViewById(view, R.id.previewDatesLine);
                    if (previewDatesLine != null) {
                        LinearLayout previewHead = ViewBindings.findChildViewById(view, R.id.previewHead);
                        if (previewHead != null) {
                            LinearLayout previewMetaRow = ViewBindings.findChildViewById(view, R.id.previewMetaRow);
                            if (previewMetaRow != null) {
                                LinearLayout previewPrimaryRow = ViewBindings.findChildViewById(view,
                                        R.id.previewPrimaryRow);
                                if (previewPrimaryRow != null) {
                                    ImageView previewSavedIcon = ViewBindings.findChildViewById(view,
                                            R.id.previewSavedIcon);
                                    if (previewSavedIcon != null) {
                                        TextView previewSavedInfo = ViewBindings.findChildViewById(view,
                                                R.id.previewSavedInfo);
                                        if (previewSavedInfo != null) {
                                            LinearLayout previewSavedLine = ViewBindings.findChildViewById(view,
                                                    R.id.previewSavedLine);
                                            if (previewSavedLine != null) {
                                                TextView previewTripInfo = ViewBindings.findChildViewById(view,
                                                        R.id.previewTripInfo);
                                                if (previewTripInfo != null) {
                                                    WebView webView = ViewBindings.findChildViewById(view,
                                                            R.id.webView);
                                                    if (webView != null) {
                                                        // view is passed both as rootView and, through
                                                        // nativeViewerRoot, as the third argument, so those
                                                        // two fields share one object.
                                                        return new ActivitySavedTripViewerBinding((LinearLayout) view,
                                                                btnBack, nativeViewerRoot, previewContext, previewDatesInfo,
                                                                previewDatesLine, previewHead, previewMetaRow,
                                                                previewPrimaryRow, previewSavedIcon, previewSavedInfo,
                                                                previewSavedLine, previewTripInfo, webView);
                                                    }
                                                    // Each else branch records which lookup failed.
                                                    // Because the checks are nested, only the first
                                                    // failure counts: if both previewHead and webView
                                                    // are absent, the id recorded is previewHead.
                                                    id = R.id.webView;
                                                } else {
                                                    id = R.id.previewTripInfo;
                                                }
                                            } else {
                                                id = R.id.previewSavedLine;
                                            }
                                        } else {
                                            id = R.id.previewSavedInfo;
                                        }
                                    } else {
                                        id = R.id.previewSavedIcon;
                                    }
                                } else {
                                    id = R.id.previewPrimaryRow;
                                }
                            } else {
                                id = R.id.previewMetaRow;
                            }
                        } else {
                            id = R.id.previewHead;
                        }
                    } else {
                        id = R.id.previewDatesLine;
                    }
                } else {
                    id = R.id.previewDatesInfo;
                }
            } else {
                id = R.id.previewContext;
            }
        } else {
            id = R.id.btnBack;
        }
        // getResourceName turns the numeric id into its full resource name for the message, so a
        // missing btnBack is reported by name even when later views are missing too.
        String name = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
