/*
 * Binds the main screen's layout, whose root is a CoordinatorLayout holding a bottom navigation
 * bar and a fragment container. Both inflate overloads inflate the layout and pass its root to
 * bind. bind looks up each child view by id and builds the binding, or throws if a view is absent.
 * The constructor is private, so an instance exists only once bind has found every view, and its
 * fields are never null.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dranebex.ui.R;

/**
 * The Class KusActivityMainBinding. This is the binding class for kus_activity_main.xml
 */
public final class KusActivityMainBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final BottomNavigationView kusBottomNavigationView;

    @NonNull
    public final FragmentContainerView navHostFragmentContainer;

    private KusActivityMainBinding(@NonNull CoordinatorLayout rootView,
            @NonNull BottomNavigationView kusBottomNavigationView,
            @NonNull FragmentContainerView navHostFragmentContainer) {
        this.rootView = rootView;
        this.kusBottomNavigationView = kusBottomNavigationView;
        this.navHostFragmentContainer = navHostFragmentContainer;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static KusActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes have no parent to build layout params
        // from, and the root is not attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KusActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here and attaching is left to addView below, so passing
        // true with a null parent throws NullPointerException at that call.
        View root = inflater.inflate(R.layout.kus_activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KusActivityMainBinding bind(@NonNull View rootView) {
        // Each required view that is missing leaves the block; its id is then reported.
        int id;
        // Both views are required: the navigation host and the bottom bar.
        missingId: {
            // Ids are checked in this order, and only the first missing one is reported. If both
            // views are absent, the message names the bottom navigation id.
            id = R.id.kus_bottom_navigation_view;
            BottomNavigationView kusBottomNavigationView = rootView.findViewById(id);
            if (kusBottomNavigationView == null) {
                break missingId;
            }

            id = R.id.nav_host_fragment_container;
            FragmentContainerView navHostFragmentContainer = rootView.findViewById(id);
            if (navHostFragmentContainer == null) {
                break missingId;
            }

            // The cast needs the layout's root to be a CoordinatorLayout; any other root type
            // throws ClassCastException instead of the missing-view error.
            return new KusActivityMainBinding((CoordinatorLayout) rootView, kusBottomNavigationView,
                    navHostFragmentContainer);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
