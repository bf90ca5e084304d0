/*
 * Binds the views of kus_fragment_kb_search to typed fields, and every field is required, so a
 * returned binding holds no nulls. inflate builds the layout detached, attaches it only on
 * request, and passes the root to bind. bind checks appbar, the empty-search and no-network
 * includes (each wrapped in its own binding), the list, the search bar and the toolbar in that
 * order. It throws a NullPointerException naming the first one missing. The root must be a
 * LinearLayout.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.dranebex.ui.R;

/**
 * The Class KusFragmentKbSearchBinding. This is the binding class for kus_fragment_kb_search.xml
 */
public final class KusFragmentKbSearchBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppBarLayout appbar;

    @NonNull
    public final KusViewEmptyKbBinding emptySearchView;

    @NonNull
    public final KusViewNoNetworkBinding noNetworkView;

    @NonNull
    public final RecyclerView rvSearchArticles;

    /**
     * The appcompat SearchView; a view with this id of another class fails with ClassCastException
     * at its lookup.
     */
    @NonNull
    public final SearchView searchBar;

    /**
     * Required here: a layout without a toolbar makes bind throw.
     */
    @NonNull
    public final Toolbar toolbar;

    private KusFragmentKbSearchBinding(@NonNull LinearLayout rootView,
            @NonNull AppBarLayout appbar, @NonNull KusViewEmptyKbBinding emptySearchView,
            @NonNull KusViewNoNetworkBinding noNetworkView,
            @NonNull RecyclerView rvSearchArticles, @NonNull SearchView searchBar,
            @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.emptySearchView = emptySearchView;
        this.noNetworkView = noNetworkView;
        this.rvSearchArticles = rvSearchArticles;
        this.searchBar = searchBar;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static KusFragmentKbSearchBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the root has no parent LayoutParams and stays unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KusFragmentKbSearchBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is kept false so the returned View is the layout root that bind expects, whether
        // or not it is added below.
        View root = inflater.inflate(R.layout.kus_fragment_kb_search, parent, false);
        // Throws NullPointerException if attachToParent is true and parent is null.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KusFragmentKbSearchBinding bind(@NonNull View rootView) {
        // Each required view that is missing leaves the block; its id is then reported.
        int id;
        // id is overwritten before each lookup, so a break leaves it naming the view that failed;
        // only the first missing view in this order is reported.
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
            // The empty-search include is wrapped in its own binding as soon as it is found.
            KusViewEmptyKbBinding binding_emptySearchView = KusViewEmptyKbBinding.bind(emptySearchView);

            id = R.id.no_network_view;
            View noNetworkView = rootView.findViewById(id);
            if (noNetworkView == null) {
                break missingId;
            }
            KusViewNoNetworkBinding binding_noNetworkView = KusViewNoNetworkBinding.bind(noNetworkView);

            id = R.id.rv_search_articles;
            RecyclerView rvSearchArticles = rootView.findViewById(id);
            if (rvSearchArticles == null) {
                break missingId;
            }

            id = R.id.search_bar;
            SearchView searchBar = rootView.findViewById(id);
            if (searchBar == null) {
                break missingId;
            }

            id = R.id.toolbar;
            // The toolbar is the last required check; once it passes, bind always returns.
            Toolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            // A root that is not a LinearLayout throws ClassCastException here.
            return new KusFragmentKbSearchBinding((LinearLayout) rootView, appbar,
                    binding_emptySearchView, binding_noNetworkView, rvSearchArticles, searchBar,
                    toolbar);
        }
        // Reached only by a break; the id is turned into its package:type/name form for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
