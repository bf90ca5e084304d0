/*
 * Binds the views of kus_fragment_kb_sub_category to typed fields, all of them required. inflate
 * builds the layout detached, adds it to the parent only on request, and passes the root to bind.
 * bind checks appbar, the empty-search include, the watermark image, the no-network include, the
 * list and the toolbar in that order, wrapping each include in its own binding. The first view it
 * cannot find ends bind with a NullPointerException naming that id. The root must be a
 * CoordinatorLayout.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.dranebex.ui.R;

/**
 * The Class KusFragmentKbSubCategoryBinding. This is the binding class for kus_fragment_kb_sub_category.xml
 */
public final class KusFragmentKbSubCategoryBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final AppBarLayout appbar;

    /**
     * A nested binding built from the included empty-search view.
     */
    @NonNull
    public final KusViewEmptyKbBinding emptySearchView;

    @NonNull
    public final AppCompatImageView dranebexWatermark;

    @NonNull
    public final KusViewNoNetworkBinding noNetworkView;

    @NonNull
    public final RecyclerView rvSubCategories;

    /**
     * Required here, so a layout variant without a toolbar makes bind throw.
     */
    @NonNull
    public final Toolbar toolbar;

    private KusFragmentKbSubCategoryBinding(@NonNull CoordinatorLayout rootView,
            @NonNull AppBarLayout appbar, @NonNull KusViewEmptyKbBinding emptySearchView,
            @NonNull AppCompatImageView dranebexWatermark,
            @NonNull KusViewNoNetworkBinding noNetworkView,
            @NonNull RecyclerView rvSubCategories, @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.emptySearchView = emptySearchView;
        this.dranebexWatermark = dranebexWatermark;
        this.noNetworkView = noNetworkView;
        this.rvSubCategories = rvSubCategories;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static KusFragmentKbSubCategoryBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given: the root gets no parent LayoutParams and is left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KusFragmentKbSubCategoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach stays false so the inflater returns the layout root itself rather than the
        // parent.
        View root = inflater.inflate(R.layout.kus_fragment_kb_sub_category, parent, false);
        // With attachToParent true and a null parent, addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KusFragmentKbSubCategoryBinding bind(@NonNull View rootView) {
        // Each required view that is missing leaves the block; its id is then reported.
        int id;
        // Each lookup first stores its id, so the break leaves the failing id in place; with
        // appbar found but empty_search_view absent, the message names empty_search_view.
        missingId: {
            id = R.id.appbar;
            AppBarLayout appbar = rootView.findViewById(id);
            if (appbar == null) {
                break missingId;
            }

            id = R.id.empty_search_view;
            View emptySearchView = rootView.findViewById(id);
            if (emptySearchView == null) {
                break missingId;
            }
            KusViewEmptyKbBinding binding_emptySearchView = KusViewEmptyKbBinding.bind(emptySearchView);

            id = R.id.dranebex_watermark;
            AppCompatImageView dranebexWatermark = rootView.findViewById(id);
            if (dranebexWatermark == null) {
                break missingId;
            }

            id = R.id.no_network_view;
            View noNetworkView = rootView.findViewById(id);
            if (noNetworkView == null) {
                break missingId;
            }
            // Bound immediately after its null check, before the list lookup.
            KusViewNoNetworkBinding binding_noNetworkView = KusViewNoNetworkBinding.bind(noNetworkView);

            id = R.id.rv_sub_categories;
            RecyclerView rvSubCategories = rootView.findViewById(id);
            if (rvSubCategories == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = rootView.findViewById(id);
            // Last required check; passing it guarantees the return below.
            if (toolbar == null) {
                break missingId;
            }

            // The cast fails with ClassCastException if the root is not a CoordinatorLayout.
            return new KusFragmentKbSubCategoryBinding((CoordinatorLayout) rootView, appbar,
                    binding_emptySearchView, dranebexWatermark, binding_noNetworkView,
                    rvSubCategories, toolbar);
        }
        // getResourceName yields the failed id's package:type/name form for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
