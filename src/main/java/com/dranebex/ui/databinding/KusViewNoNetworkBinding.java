/*
 * Binds the no-network layout, a LinearLayout root with a single retry button. inflate creates the
 * view and passes the root to bind. bind finds the button by id and either returns the binding or
 * throws with the id's resource name.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dranebex.ui.R;

/**
 * The Class KusViewNoNetworkBinding. This is the binding class for kus_view_no_network.xml
 */
public final class KusViewNoNetworkBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button retryConversation;

    private KusViewNoNetworkBinding(@NonNull LinearLayout rootView,
            @NonNull Button retryConversation) {
        this.rootView = rootView;
        this.retryConversation = retryConversation;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static KusViewNoNetworkBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the root is returned unattached and without parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KusViewNoNetworkBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to addView, so attachToParent true with a null parent fails there with
        // NullPointerException.
        View root = inflater.inflate(R.layout.kus_view_no_network, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KusViewNoNetworkBinding bind(@NonNull View rootView) {
        // Each required view that is missing leaves the block; its id is then reported.
        int id;
        // The retry button is the only view looked up.
        missingId: {
            // retry_conversation is the single lookup, so it is the only id the error can name.
            id = R.id.retry_conversation;
            Button retryConversation = rootView.findViewById(id);
            if (retryConversation == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the layout's root is not a LinearLayout.
            return new KusViewNoNetworkBinding((LinearLayout) rootView, retryConversation);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
