/*
 * Binds the empty knowledge-base layout: a title and a description text under a LinearLayout root.
 * inflate builds the views and passes the root to bind. bind resolves both texts by id and returns
 * a binding with both set, or throws naming the first id not found.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

/**
 * The Class KusViewEmptyKbBinding. This is the binding class for kus_view_empty_kb.xml
 */
public final class KusViewEmptyKbBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView emptyDescription;

    @NonNull
    public final TextView emptyTitle;

    private KusViewEmptyKbBinding(@NonNull LinearLayout rootView,
            @NonNull TextView emptyDescription, @NonNull TextView emptyTitle) {
        this.rootView = rootView;
        this.emptyDescription = emptyDescription;
        this.emptyTitle = emptyTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static KusViewEmptyKbBinding inflate(@NonNull LayoutInflater inflater) {
        // The root is created detached, so the caller must add getRoot() to a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KusViewEmptyKbBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the root; addView below does, and attachToParent true with a
        // null parent throws NullPointerException.
        View root = inflater.inflate(R.layout.kus_view_empty_kb, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KusViewEmptyKbBinding bind(@NonNull View rootView) {
        // Each required view that is missing leaves the block; its id is then reported.
        int id;
        // Both text views are required.
        missingId: {
            // The description is checked before the title. If both are missing, empty_description
            // is the id reported.
            id = R.id.empty_description;
            TextView emptyDescription = rootView.findViewById(id);
            if (emptyDescription == null) {
                break missingId;
            }

            id = R.id.empty_title;
            TextView emptyTitle = rootView.findViewById(id);
            if (emptyTitle == null) {
                break missingId;
            }

            // The root has to be a LinearLayout, otherwise this cast throws ClassCastException.
            return new KusViewEmptyKbBinding((LinearLayout) rootView, emptyDescription, emptyTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
