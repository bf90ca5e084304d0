/*
 * Binds the knowledge base's app bar layout: a minimize image, a search bar text, a search button,
 * a team avatar and a title under a LinearLayout root. inflate builds the views and passes the
 * root to bind. bind checks each id in turn and returns a binding with every field set, or throws
 * naming the first id not found.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;
import com.dranebex.ui.ui.customviews.KusAvatarView;

/**
 * The Class KusAppbarKbBinding. This is the binding class for kus_appbar_kb.xml
 */
public final class KusAppbarKbBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView min;

    @NonNull
    public final TextView searchBar;

    @NonNull
    public final ImageView searchButton;

    @NonNull
    public final KusAvatarView teamAvatar;

    @NonNull
    public final TextView title;

    private KusAppbarKbBinding(@NonNull LinearLayout rootView, @NonNull ImageView min,
            @NonNull TextView searchBar, @NonNull ImageView searchButton,
            @NonNull KusAvatarView teamAvatar, @NonNull TextView title) {
        this.rootView = rootView;
        this.min = min;
        this.searchBar = searchBar;
        this.searchButton = searchButton;
        this.teamAvatar = teamAvatar;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static KusAppbarKbBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent the root is left detached; the caller places getRoot() into its own
        // hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KusAppbarKbBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told never to attach, and addView below does it instead. A true
        // attachToParent with a null parent throws NullPointerException there.
        View root = inflater.inflate(R.layout.kus_appbar_kb, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KusAppbarKbBinding bind(@NonNull View rootView) {
        // Each required view that is missing leaves the block; its id is then reported.
        int id;
        // Every view of the knowledge base's search app bar is required.
        missingId: {
            // Checks go min, search_bar, search_button, team_avatar, title, and the first missing
            // one ends the block. If search_bar is absent, the message names search_bar even when
            // title is absent too.
            id = R.id.min;
            ImageView min = rootView.findViewById(id);
            if (min == null) {
                break missingId;
            }

            id = R.id.search_bar;
            TextView searchBar = rootView.findViewById(id);
            if (searchBar == null) {
                break missingId;
            }

            id = R.id.search_button;
            ImageView searchButton = rootView.findViewById(id);
            if (searchButton == null) {
                break missingId;
            }

            // findViewById searches only this root and its descendants, so the team_avatar id also
            // used in the conversation header does not clash.
            id = R.id.team_avatar;
            KusAvatarView teamAvatar = rootView.findViewById(id);
            if (teamAvatar == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = rootView.findViewById(id);
            if (title == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast throws ClassCastException.
            return new KusAppbarKbBinding((LinearLayout) rootView, min, searchBar, searchButton,
                    teamAvatar, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
