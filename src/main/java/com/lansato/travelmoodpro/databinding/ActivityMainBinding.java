/*
 * Binds the activity_main layout. inflate builds the view tree and passes it to bind, which looks
 * up the badge TextView and the WebView by id and stores them with the root in final fields. If
 * either child is absent, bind throws rather than returning a partly filled binding.
 */
package com.lansato.travelmoodpro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lansato.travelmoodpro.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * bind casts the view it is given to FrameLayout, so a root of any other type fails there with
     * ClassCastException.
     */
    private final FrameLayout rootView;

    public final TextView mapSavedTripsBadge;

    public final WebView webView;

    private ActivityMainBinding(FrameLayout rootView, TextView mapSavedTripsBadge, WebView webView) {
        this.rootView = rootView;
        this.mapSavedTripsBadge = mapSavedTripsBadge;
        this.webView = webView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToParent is always passed as false here and attaching is done by hand below, so
        // parent must be non-null whenever attachToParent is true.
        View view = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static ActivityMainBinding bind(View view) {
        int id;
        TextView mapSavedTripsBadge = ViewBindings.findChildViewById(view, R.id.mapSavedTripsBadge);
        if (mapSavedTripsBadge != null) {
            WebView webView = ViewBindings.findChildViewById(view, R.id.webView);
            if (webView != null) {
                return new ActivityMainBinding((FrameLayout) view, mapSavedTripsBadge, webView);
            }
            id = R.id.webView;
        } else {
            id = R.id.mapSavedTripsBadge;
        }
        // Turns the id of the first missing child into its resource name so the message names the
        // absent view, for example webView when the badge was found but the WebView was not.
        String name = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
