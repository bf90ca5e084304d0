/*
 * Binds the conversation list's header layout: a greeting text, a team avatar and a waiting text
 * under a LinearLayout root. inflate creates the views and passes the root to bind. bind resolves
 * each child by id and returns a binding whose fields are all non-null, or throws with the name of
 * the first id it did not find.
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
import com.dranebex.ui.ui.customviews.KusAvatarView;

/**
 * The Class KusAppbarConversationBinding. This is the binding class for kus_appbar_conversation.xml
 */
public final class KusAppbarConversationBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView greeting;

    @NonNull
    public final KusAvatarView teamAvatar;

    @NonNull
    public final TextView waiting;

    private KusAppbarConversationBinding(@NonNull LinearLayout rootView, @NonNull TextView greeting,
            @NonNull KusAvatarView teamAvatar, @NonNull TextView waiting) {
        this.rootView = rootView;
        this.greeting = greeting;
        this.teamAvatar = teamAvatar;
        this.waiting = waiting;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static KusAppbarConversationBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means the root is neither attached nor given params from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KusAppbarConversationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is never attached by the inflater itself; addView does that, so attachToParent
        // true needs a non-null parent or the call throws NullPointerException.
        View root = inflater.inflate(R.layout.kus_appbar_conversation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KusAppbarConversationBinding bind(@NonNull View rootView) {
        // Each required view that is missing leaves the block; its id is then reported.
        int id;
        // Every view of the conversation list's header is required.
        missingId: {
            // The first missing view in the order greeting, team_avatar, waiting is the one
            // reported. The views after it are not looked up.
            id = R.id.greeting;
            TextView greeting = rootView.findViewById(id);
            if (greeting == null) {
                break missingId;
            }

            id = R.id.team_avatar;
            KusAvatarView teamAvatar = rootView.findViewById(id);
            if (teamAvatar == null) {
                break missingId;
            }

            id = R.id.waiting;
            TextView waiting = rootView.findViewById(id);
            if (waiting == null) {
                break missingId;
            }

            // Casting needs a LinearLayout root; another root type throws ClassCastException.
            return new KusAppbarConversationBinding((LinearLayout) rootView, greeting, teamAvatar,
                    waiting);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
