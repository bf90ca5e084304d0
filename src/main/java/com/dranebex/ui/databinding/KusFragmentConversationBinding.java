/*
 * Binds the views of the conversation list layout to typed fields. inflate builds the layout
 * detached, adds it to the parent only on request, and passes the root to bind. bind checks the
 * required views in a fixed order and wraps the empty-chat, no-network and (when present) motion
 * toolbar includes in their own bindings. It throws a NullPointerException naming the first
 * required view it cannot find. landscapeToolbar, min, motionToolbar and title are looked up
 * without a check, so each is null when the inflated layout lacks it.
 */
package com.dranebex.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.dranebex.ui.R;

/**
 * The Class KusFragmentConversationBinding. This is the binding class for kus_fragment_conversation.xml
 */
public final class KusFragmentConversationBinding implements ViewBinding {
    /**
     * Root returned by getRoot; the same object as conversationListLayout.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final AppBarLayout appbarLayout;

    @NonNull
    public final LinearLayout bottomView;

    @NonNull
    public final Button btnNewConversation;

    /**
     * Never looked up by id: bind fills it with the root view itself, cast to CoordinatorLayout.
     */
    @NonNull
    public final CoordinatorLayout conversationListLayout;

    @NonNull
    public final SwipeRefreshLayout conversationListSwipeRefresh;

    @NonNull
    public final KusViewEmptyChatHistoryBinding emptyChatView;

    @NonNull
    public final AppCompatImageView dranebexWatermark;

    /**
     * Null when the inflated layout has no such view, so callers must check it before use, unlike
     * the non-null fields.
     */
    @Nullable
    public final Toolbar landscapeToolbar;

    @Nullable
    public final ImageView min;

    /**
     * A nested binding, present only when the included toolbar view was found.
     */
    @Nullable
    public final KusAppbarConversationBinding motionToolbar;

    @NonNull
    public final KusViewNoNetworkBinding noNetworkView;

    @NonNull
    public final RecyclerView rvConversation;

    @Nullable
    public final TextView title;

    private KusFragmentConversationBinding(@NonNull CoordinatorLayout rootView,
            @NonNull AppBarLayout appbarLayout, @NonNull LinearLayout bottomView,
            @NonNull Button btnNewConversation,
            @NonNull CoordinatorLayout conversationListLayout,
            @NonNull SwipeRefreshLayout conversationListSwipeRefresh,
            @NonNull KusViewEmptyChatHistoryBinding emptyChatView,
            @NonNull AppCompatImageView dranebexWatermark, @Nullable Toolbar landscapeToolbar,
            @Nullable ImageView min, @Nullable KusAppbarConversationBinding motionToolbar,
            @NonNull KusViewNoNetworkBinding noNetworkView, @NonNull RecyclerView rvConversation,
            @Nullable TextView title) {
        this.rootView = rootView;
        this.appbarLayout = appbarLayout;
        this.bottomView = bottomView;
        this.btnNewConversation = btnNewConversation;
        this.conversationListLayout = conversationListLayout;
        this.conversationListSwipeRefresh = conversationListSwipeRefresh;
        this.emptyChatView = emptyChatView;
        this.dranebexWatermark = dranebexWatermark;
        this.landscapeToolbar = landscapeToolbar;
        this.min = min;
        this.motionToolbar = motionToolbar;
        this.noNetworkView = noNetworkView;
        this.rvConversation = rvConversation;
        this.title = title;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static KusFragmentConversationBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the root is built with no parent LayoutParams and is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static KusFragmentConversationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach stays false so the inflater returns the layout root rather than the parent;
        // adding it afterwards keeps that root for bind.
        View root = inflater.inflate(R.layout.kus_fragment_conversation, parent, false);
        if (attachToParent) {
            // Throws NullPointerException when attachToParent is true and parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static KusFragmentConversationBinding bind(@NonNull View rootView) {
        // Each required view that is missing leaves the block; its id is then reported.
        int id;
        // Each lookup overwrites id first, so a break leaves it naming the failed view. Only the
        // first missing required view in this order is reported.
        missingId: {
            id = R.id.appbarLayout;
            AppBarLayout appbarLayout = rootView.findViewById(id);
            if (appbarLayout == null) {
                break missingId;
            }

            id = R.id.bottom_view;
            LinearLayout bottomView = rootView.findViewById(id);
            if (bottomView == null) {
                break missingId;
            }

            id = R.id.btn_new_conversation;
            Button btnNewConversation = rootView.findViewById(id);
            if (btnNewConversation == null) {
                break missingId;
            }

            // This cast runs before the later required checks. A root that is not a
            // CoordinatorLayout throws ClassCastException here even if a later view is also
            // missing.
            CoordinatorLayout conversationListLayout = (CoordinatorLayout) rootView;

            id = R.id.conversationListSwipeRefresh;
            SwipeRefreshLayout conversationListSwipeRefresh = rootView.findViewById(id);
            if (conversationListSwipeRefresh == null) {
                break missingId;
            }

            id = R.id.empty_chat_view;
            View emptyChatView = rootView.findViewById(id);
            if (emptyChatView == null) {
                break missingId;
            }
            KusViewEmptyChatHistoryBinding binding_emptyChatView = KusViewEmptyChatHistoryBinding.bind(emptyChatView);

            id = R.id.dranebex_watermark;
            AppCompatImageView dranebexWatermark = rootView.findViewById(id);
            if (dranebexWatermark == null) {
                break missingId;
            }

            id = R.id.landscapeToolbar;
            // No break for the optional views. Their ids are overwritten by the next required
            // lookup or left unused, so they never reach the error message.
            Toolbar landscapeToolbar = rootView.findViewById(id);

            id = R.id.min;
            ImageView min = rootView.findViewById(id);

            id = R.id.motionToolbar;
            View motionToolbar = rootView.findViewById(id);
            // Stays null when the motion toolbar view is absent, so its binding's bind is only
            // called on a found view.
            KusAppbarConversationBinding binding_motionToolbar = null;
            if (motionToolbar != null) {
                binding_motionToolbar = KusAppbarConversationBinding.bind(motionToolbar);
            }

            id = R.id.no_network_view;
            View noNetworkView = rootView.findViewById(id);
            if (noNetworkView == null) {
                break missingId;
            }
            KusViewNoNetworkBinding binding_noNetworkView = KusViewNoNetworkBinding.bind(noNetworkView);

            id = R.id.rv_conversation;
            RecyclerView rvConversation = rootView.findViewById(id);
            if (rvConversation == null) {
                break missingId;
            }

            id = R.id.title;
            // The last lookup is optional, so once rv_conversation is found, bind can no longer
            // fail on a missing view.
            TextView title = rootView.findViewById(id);

            return new KusFragmentConversationBinding((CoordinatorLayout) rootView, appbarLayout,
                    bottomView, btnNewConversation, conversationListLayout,
                    conversationListSwipeRefresh, binding_emptyChatView, dranebexWatermark,
                    landscapeToolbar, min, binding_motionToolbar, binding_noNetworkView,
                    rvConversation, title);
        }
        // Reached only through a break; getResourceName gives the package:type/name form of the
        // failed id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
